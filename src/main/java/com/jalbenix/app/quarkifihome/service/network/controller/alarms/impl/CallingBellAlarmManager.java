/*
 * Raises the calling-bell alarm screen when a bell sensor reports switch_1 as 1, at most once per
 * 30 seconds. initiate stores the Context and registers a DeviceStore listener whose state
 * callback calls fireAlarm. fireAlarm stamps lastFailureTime into the device's JSON info, saves
 * it, and launches CallingAlarm when the device is armed and outside the window. isRepeatAlarm and
 * resetRepeatAlarm expose the throttle state, and initiate must run before fireAlarm so the
 * Context is set.
 */
package com.jalbenix.app.quarkifihome.service.network.controller.alarms.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalbenix.app.quarkifihome.activity.CallingAlarm;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.network.controller.alarms.AlarmManager;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CallingBellAlarmManager implements AlarmManager {

	private static CallingBellAlarmManager instance = new CallingBellAlarmManager();

	private Context context;

	/**
	 * Epoch milliseconds of the last launched alarm; the starting value of 0 lets the first armed
	 * alarm pass the 30-second check.
	 */
	private volatile long lastAlarmTime = 0;

	/**
	 * True after a call was suppressed, because the device was disarmed or the call came too soon;
	 * false after a launch.
	 */
	private volatile boolean repeatAlarm = false;

	private CallingBellAlarmManager() {
	}

	public static CallingBellAlarmManager getInstance() {
		return instance;
	}

	/**
	 * Synchronized so the window check and the update of lastAlarmTime happen together for
	 * concurrent callers.
	 */
	public synchronized void fireAlarm(Device device) {

		String curDeviceInfo = device.getDeviceInfo();
		// Stays true if the info is not valid JSON or lacks isArmed, so a parse failure still lets
		// the alarm through; since isArmed is read after the put, a missing key also skips saving
		// the timestamp.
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
		Log.e("callingbell", "current last alarm" + lastAlarmTime);
		// Example: a last alarm at 100000 ms and a call at 120000 ms give 20000, which is below
		// 30000, so the call is suppressed and repeatAlarm becomes true.
		if (isArmed && System.currentTimeMillis() - lastAlarmTime >= 30000) {
			Log.e("callingbell", "going ahead" + System.currentTimeMillis());
			repeatAlarm = false;
			lastAlarmTime = System.currentTimeMillis();
			Intent intent = new Intent(context, CallingAlarm.class);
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

			

		} else {
			Log.e("callingbell", "returnning " + System.currentTimeMillis());
			repeatAlarm = true;
		}
	}

	public void initiate(Context context) {
		this.context = context;
		DeviceStore.getInstance().addListener(new DeviceStoreListener() {

			@Override
			public void deviceStateChanged(Device device, String oldDeviceState,
					String newDeviceState) {

				try {
					// Substring match on the type; String.valueOf lets switch_1 match whether it
					// arrives as the number 1 or the string "1".
					if (device.getDeviceType().indexOf("SENSORBELL") > -1) {
						JSONObject devState = new JSONObject(newDeviceState);
						if (String.valueOf(devState.get("switch_1")).equals("1")) {
							fireAlarm(device);
						}
					}
				} catch (JSONException e) {
					Log.e("CAllingAlarm",
							"FAiled sensor state parse " + e.getMessage());
				}

			}

			// The remaining callbacks ignore their events, so only state changes can raise this
			// alarm.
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

	public boolean isRepeatAlarm() {
		return repeatAlarm;
	}

	public void resetRepeatAlarm() {
		// To ensure that the next alarm is fired, reset the alarm time.
		lastAlarmTime = System.currentTimeMillis() - 35000;
	}
}
