/*
 * Alarm screen for a fire sensor, built on AlarmActivity. Each update reads the device state JSON;
 * when "fire" is "1" and the device info marks the sensor armed, the indicator turns on and the
 * default ringtone plays. Clearing stops the ringtone, writes "fire" as "0" back to device storage
 * and then lets AlarmActivity finish its own clear. The static inUse is true while the screen is
 * created or resumed and false once it is paused or destroyed.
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

public class FireAlarm extends AlarmActivity {

    /**
     * Other code can read this to tell whether the fire alarm screen is in the foreground.
     */
    public static boolean inUse;


    @Override
    public void clear(View view) {
        Ringtone ringtone = this.ringtone;
        if (ringtone != null && ringtone.isPlaying()) {
            this.ringtone.stop();
        }
        // The device must exist in storage for deviceId; if its state does not parse, the error is
        // logged, nothing is saved and the base clear still runs.
        final Device device = StorageHandler.getInstance().getDeviceStorage().getDevice(this.deviceId);
        String devState = device.getDeviceState();
        try {
            JSONObject jSO = new JSONObject(devState);
            jSO.put("fire", "0");
            device.setDeviceState(jSO.toString());
            StorageHandler.getInstance().getDeviceStorage().modifyDevice(device);
        } catch (JSONException ex) {
            Log.e("AlarmSensor", "Failed to parse devicestate" + ex.getMessage());
        }
        super.clear(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fire_alarm);
        inUse = true;
    }


    protected void onDestroy() {
        super.onDestroy();
        inUse = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        inUse = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        inUse = true;

    }

    @Override
    protected void updateView() {
        super.updateView();
        // The device is read on the calling thread and drawn on the UI thread through
        // runOnUiThread.
        final Device device = gateway.getDeviceStorage().getDevice(this.deviceId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateViewDevice(device);
            }
        });

    }

    protected void updateViewDevice(Device device) {
        super.updateViewDevice(device);
        String devState = device.getDeviceState();
        String deviceInfo = device.getDeviceInfo();
        // isArmed starts true, so a device info without "isArmed" counts as armed; likewise a
        // state of {"fire":"1"} with no temperature throws after status is set, skips the info
        // check and still sounds the alarm.
        boolean status = false;
        boolean isArmed = true;
        try {
            JSONObject jSO = new JSONObject(devState);
            if (jSO.getString("fire").equals("1")) {
                status = true;
            }
            // Both values are read and discarded; they matter only because a missing or
            // non-numeric value throws and skips the armed check.
            jSO.getDouble("temperature");
            jSO.getDouble("humidity");
            JSONObject info = new JSONObject(deviceInfo);
            isArmed = info.getBoolean("isArmed");
        } catch (JSONException ex) {
            Log.e("AlarmSensor", "Failed to parse devicestate" + ex.getMessage());
        }

        if (status && isArmed) {
            // The indicator is only switched on here; this method never switches it back off.
            ImageView imageView = (ImageView) findViewById(R.id.fireindicatorimg);
            imageView.setImageResource(R.drawable.fire_dashon);
            // An update that sees an armed fire starts a new ringtone only when none is playing.
            if (ringtone == null || !ringtone.isPlaying()) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                ringtone.play();
            }

        }
    }
}
