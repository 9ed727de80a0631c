/*
 * Alarm screen built on AlarmActivity's ringtone, deviceId and gateway fields. updateViewDevice
 * parses the device's JSON state and info. When motion is true and the device is armed, it
 * switches the indicator image and plays the default alarm sound. clear stops the sound and writes
 * motion false back to storage before the base clear runs. The static inUse flag is true from
 * create or resume until pause or destroy.
 */
package com.jalbenix.app.quarkifihome.activity;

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

public class MotionAlarm extends AlarmActivity {
    @Override
    public void clear(View view) {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        // Loads the stored record, so only the motion key changes and other state keys are kept.
        Device device = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
        String deviceState = device.getDeviceState();
        try {
            JSONObject stateObject = new JSONObject(deviceState);

            // Once stored, a later updateViewDevice on this state will not restart the alarm.
            stateObject.put("motion", false);
            device.setDeviceState(stateObject.toString());
            StorageHandler.getInstance().getDeviceStorage().modifyDevice(device);
        } catch (JSONException e) {
            Log.e("AlarmSensor", "Failed to parse devicestate" + e.getMessage());
        }
        super.clear(view);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_alarm);
        inUse = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after the base class teardown. In the normal lifecycle onPause has already cleared
        // it.
        inUse = false;
    }

    public static boolean inUse;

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
        updateViewDevice(gateway.getDeviceStorage().getDevice(deviceId));
    }

    @Override
    protected void updateViewDevice(Device device) {
        super.updateViewDevice(device);
        String deviceState = device.getDeviceState();
        String deviceInfo = device.getDeviceInfo();
        boolean motion = false;
        // Example: if the state JSON fails to parse, motion stays false and nothing happens. If
        // only the info fails, motion keeps its parsed value and armed stays true, so the alarm
        // can still sound.
        boolean isArmed = true;
        try {
            JSONObject stateObject = new JSONObject(deviceState);
            motion = stateObject.getBoolean("motion");
            JSONObject devInfoObject = new JSONObject(deviceInfo);
            isArmed = devInfoObject.getBoolean("isArmed");
        } catch (JSONException e) {
            Log.e("AlarmSensor", "Failed to parse devicestate" + e.getMessage());
        }
        // Nothing is reset when motion is false. The image and any playing tone stay until clear.
        if (motion) {
            if (isArmed) {
                ImageView imageView = (ImageView) findViewById(R.id.fireindicatorimg);
                imageView.setImageResource(R.drawable.motion_dashon);

                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                // Stops the previous tone before replacing it, so repeated updates do not stack
                // sounds.
                if (ringtone != null) {
                    ringtone.stop();
                }
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                // getRingtone returns null when no ringtone can be created for the URI.
                if (ringtone != null) {
                    ringtone.play();
                }
            }
        }

    }
}
