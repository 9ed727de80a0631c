/*
 * Placeholder alarm manager for temperature: it has the same singleton shape as the other managers
 * but no behaviour. initiate registers a DeviceStore listener whose callbacks all do nothing, and
 * it does not keep the Context. fireAlarm is empty, so calling it on any device has no effect.
 */
package com.jalbenix.app.quarkifihome.service.network.controller.alarms.impl;

import android.content.Context;

import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.network.controller.alarms.AlarmManager;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;

public class TemperatureAlarmManager implements AlarmManager {

	private static TemperatureAlarmManager instance = new TemperatureAlarmManager();

	private TemperatureAlarmManager() {
	}

	public static TemperatureAlarmManager getInstance() {
		return instance;
	}

	public void fireAlarm(Device device) {

	}

	/**
	 * Each call adds a listener that reacts to no event, and the Context argument is ignored.
	 */
	public void initiate(Context context) {
		DeviceStore.getInstance().addListener(new DeviceStoreListener() {

			@Override
			public void deviceStateChanged(Device device, String oldDeviceState,
					String newDeviceState) {

			}

			@Override
			public void deviceDisconnected(Device device) {
			}

			@Override
			public void deviceDeleted(Device device) {

			}

			@Override
			public void deviceDetailsChanged(Device device) {

			}

			@Override
			public void deviceConnected(Device device) {
			}

			@Override
			public void deviceAdded(Device device) {

			}

			@Override
			public void fireDeviceReady(Device device) {

			}
		});
	}

}
