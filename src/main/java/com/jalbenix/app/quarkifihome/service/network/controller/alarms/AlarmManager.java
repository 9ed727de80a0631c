/*
 * Contract for sensor alarm handlers: initiate receives a Context, then fireAlarm handles a
 * triggering device.
 */
package com.jalbenix.app.quarkifihome.service.network.controller.alarms;

import android.content.Context;

import com.jalbenix.app.quarkifihome.service.model.Device;

public interface AlarmManager {

	public void initiate(Context context);

	public void fireAlarm(Device device);
	
}
