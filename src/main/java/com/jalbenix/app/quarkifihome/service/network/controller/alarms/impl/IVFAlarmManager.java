/*
 * Raises the IVFAlarm screen when an IVF sensor reports ivf_alarm, with the same 30-second
 * throttle as the bell alarm. It also estimates a ttf value from how fast last_record falls
 * between reports. The listener registered in initiate calls fireAlarm first and then re-reads the
 * device info, so the stored record keeps both lastFailureTime and the new ttf and lastChangeTime.
 * lastAlarmTime and repeatAlarm are shared with isRepeatAlarm and resetRepeatAlarm.
 */
package com.jalbenix.app.quarkifihome.service.network.controller.alarms.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalbenix.app.quarkifihome.activity.IVFAlarm;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.network.controller.alarms.AlarmManager;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class IVFAlarmManager implements AlarmManager {

	private static IVFAlarmManager instance = new IVFAlarmManager();

	private Context context;

	/**
	 * Epoch milliseconds of the last launch; 0 means the first armed alarm always passes the
	 * window check.
	 */
	private volatile long lastAlarmTime = 0;
	
	private volatile boolean repeatAlarm = false;

	private IVFAlarmManager() {
	}

	public static IVFAlarmManager getInstance() {
		return instance;
	}

	/**
	 * Synchronized so the check of lastAlarmTime and its update cannot interleave between threads.
	 */
	public synchronized void fireAlarm(Device device) {

		String curDeviceInfo = device.getDeviceInfo();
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
		Log.e("ivfalarm", "current last alarm" + lastAlarmTime);
		// Suppressed calls, whether disarmed or within 30000 ms of the last launch, set
		// repeatAlarm instead of launching.
		if (isArmed && System.currentTimeMillis() - lastAlarmTime >= 30000) {
			Log.e("ivfalarm", "going ahead" + System.currentTimeMillis());
			repeatAlarm = false;
			lastAlarmTime = System.currentTimeMillis();
			Intent intent = new Intent(context, IVFAlarm.class);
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
			Log.e("ivfalarm", "returnning " + System.currentTimeMillis());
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
					if (device.getDeviceType().indexOf("SENSORIVF") > -1) {
						JSONObject devState = new JSONObject(newDeviceState);
						// Both states are parsed before the alarm check, so an invalid old state
						// throws first and no alarm fires for that report.
						JSONObject oldDevState = new JSONObject(oldDeviceState);
						if(devState.getBoolean("ivf_alarm")){
							fireAlarm(device);	
						}	
						
						// Re-read after fireAlarm so the info written there, including
						// lastFailureTime, is the base for this update rather than being
						// overwritten.
						String deviceInfo = device.getDeviceInfo();
						JSONObject deviceDetailsJson = new JSONObject(deviceInfo);
						// On the first report lastChangeTime is absent, so no ttf is computed and
						// only the timestamp is stored.
						if (!deviceDetailsJson.isNull("lastChangeTime")) {
							long lastTime = deviceDetailsJson
									.getLong("lastChangeTime");
							long oldTime = oldDevState.getLong("last_record");
							long time = devState.getLong("last_record");
							// Only a falling reading is used, which also avoids dividing by zero
							// or a negative difference.
							if (oldTime > time) {
								// Example: 60000 ms since the last change while last_record falls
								// from 500 to 400 gives 600 ms per unit, times 400 = 240000 ms.
								double ttf = (((double) (System.currentTimeMillis() - lastTime)) / (oldTime - time))
										* time;
								// longValue truncates the fraction toward zero.
								long ttf_long = new Double(ttf).longValue();
								deviceDetailsJson.put("ttf", ttf_long);
								Log.e("IVF", "ttf calculated is "+ttf_long);
							}
						}
						// Updated on every report, so the next interval is measured from now even
						// when ttf was not computed.
						deviceDetailsJson.put("lastChangeTime",
								System.currentTimeMillis());
						device.setDeviceInfo(deviceDetailsJson.toString());
						StorageHandler.getInstance().getDeviceStorage()
								.modifyDevice(device);
					
					}
				} catch (JSONException e) {
					Log.e("CAllingAlarm", "FAiled sensor state parse "
							+ e.getMessage());
				}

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

	public boolean isRepeatAlarm() {
		return repeatAlarm;
	}

	public void resetRepeatAlarm() {
		//To ensure that the next alarm is fired, reset the alarm time.
		lastAlarmTime = System.currentTimeMillis() - 35000;
	}
}
