/*
 * Launches the MotionAlarm screen when a motion sensor reports motion as true. initiate saves the
 * Context and registers a DeviceStore listener whose state callback filters devices by type and
 * calls fireAlarm. fireAlarm records lastFailureTime in the device's JSON info, persists it
 * through the storage handler, and starts the screen through a PendingIntent if the device is
 * armed. Only MotionAlarm.inUse keeps repeated reports from relaunching it, and initiate must run
 * before any alarm so the Context is set.
 */
package com.jalbenix.app.quarkifihome.service.network.controller.alarms.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalbenix.app.quarkifihome.activity.MotionAlarm;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.network.controller.alarms.AlarmManager;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MotionAlarmManager implements AlarmManager {

	private static MotionAlarmManager instance = new MotionAlarmManager();

	private Context context;

	private MotionAlarmManager() {
	}

	public static MotionAlarmManager getInstance() {
		return instance;
	}

	public void fireAlarm(Device device) {

		String curDeviceInfo = device.getDeviceInfo();
		// True by default, so a parse failure or a missing isArmed key lets the alarm proceed
		// while the timestamp goes unsaved.
		boolean isArmed = true;
		try {

			JSONObject deviceDetJson = new JSONObject(curDeviceInfo);
			deviceDetJson.put("lastFailureTime", new Date().toString());

			String newDevInfo = deviceDetJson.toString();
			isArmed = deviceDetJson.getBoolean("isArmed");
			device.setDeviceInfo(newDevInfo);
			StorageHandler.getInstance().getDeviceStorage()
					.modifyDevice(device);
		} catch (JSONException e) {
			Log.e("AlarmSensor", "Failed to parse devicestate" + e.getMessage());

		}
		
		if (isArmed) {
			// Skips launching while MotionAlarm.inUse is true, so a burst of motion reports opens
			// at most one screen at a time.
			if(!MotionAlarm.inUse){
			Intent intent = new Intent(context, MotionAlarm.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("deviceId", device.getDeviceId());
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, 0);
			try {
				pendingIntent.send(context, 0, intent);
			} catch (Exception e) {
				Log.e("Alarms",
						"FAiled to trigger motion alarm popup" + e.getMessage());
			}

			}
		}
	}

	public void initiate(Context context) {
		this.context = context;
		DeviceStore.getInstance().addListener(new DeviceStoreListener() {

			@Override
			public void deviceStateChanged(Device device, String oldDeviceState,
					String newDeviceState) {

				try {
					// Any type containing MOTIONSENSOR qualifies; a missing motion key throws
					// JSONException, which is logged and raises no alarm.
					if (device.getDeviceType().indexOf("MOTIONSENSOR") > -1) {
						JSONObject devState = new JSONObject(newDeviceState);
						if(devState.getBoolean("motion")){
							fireAlarm(device);	
						}						
					}
				} catch (JSONException e) {
					Log.e("FIreAlarm", "FAiled sensor state parse " + e.getMessage());
				}

			}

			// Only state changes trigger this alarm; the remaining callbacks are empty.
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
