/*
 * Shows a gas alarm screen for one device and rings the default ringtone while the device state
 * reports gas and its info reports it armed. updateView looks the device up through the inherited
 * gateway and passes it to updateViewDevice, which parses the state and info JSON and switches the
 * indicator image. clear stops the ringtone and writes gas false back to device storage before the
 * superclass clears. The static inUse flag is true while the screen is created or resumed and
 * false after pause or destroy.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class GasAlarm extends AlarmActivity {
	  
	//indicates that the activity is in use 
	public static boolean inUse=false;

	@Override
	public void clear(View view) {
		if(ringtone!=null && ringtone.isPlaying())
			ringtone.stop();
		Device device=StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
		String deviceState=device.getDeviceState();
		try{
			JSONObject obj=new JSONObject(deviceState);
			// Only the gas flag changes and other state keys are kept; a state that fails to parse
			// is left unchanged in storage.
			obj.put("gas",false);
			device.setDeviceState(obj.toString());
			StorageHandler.getInstance().getDeviceStorage().modifyDevice(device);
		} 
		catch (JSONException e) {
			Log.e("AlarmSensor","Failed to parse devicestate"+e.getMessage());
		}
		super.clear(view);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gas_alarm);
		inUse=true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		inUse=false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		inUse=false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		inUse=true;
	}

	@Override
	protected void updateView() {
		super.updateView();
		Device device=gateway.getDeviceStorage().getDevice(deviceId);
		updateViewDevice(device);
	}

	@Override
	protected void updateViewDevice(Device device) {
		super.updateViewDevice(device);
		String deviceState=device.getDeviceState();
		String deviceInfo=device.getDeviceInfo();
		boolean gasDetected=false;
		// Starts true, so a gas flag read before a later parse failure still rings.
		boolean armed=true;
		try{
			JSONObject obj=new JSONObject(deviceState);
			gasDetected=obj.getBoolean("gas");
			// Both getDouble results are discarded, but each throws when its key is missing or not
			// a number, which jumps to the catch before isArmed is read.
			obj.getDouble("temperature");
			obj.getDouble("humidity");
			obj=new JSONObject(deviceInfo);
			armed=obj.getBoolean("isArmed");
		} 
		catch (JSONException e) {
			Log.e("AlarmSensor","Failed to parse devicestate"+e.getMessage());
		}		
		if(gasDetected && armed){
			ImageView img=(ImageView)findViewById(R.id.fireindicatorimg);
			img.setImageResource(R.drawable.gas_dashon);
			//ringing alarm
			if(ringtone==null || !ringtone.isPlaying()){
				Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				ringtone = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
				ringtone.play();
			}
		}
	}	
}
