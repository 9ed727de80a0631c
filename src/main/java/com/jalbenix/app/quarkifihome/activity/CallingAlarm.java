/*
 * Calling-bell alarm screen built on AlarmActivity. Once the gateway connects, updateView loads
 * the watched device. updateViewDevice, which also runs for each later event, shows the alarm
 * image and plays the default alarm ringtone when the state has switch_1 equal to "1" and the info
 * has isArmed true. It does nothing while a repeat alarm is reported.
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
import com.jalbenix.app.quarkifihome.service.network.controller.alarms.impl.CallingBellAlarmManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CallingAlarm extends AlarmActivity {

    /**
     * Stops the sound, writes switch_1 "0" back to storage and resets the repeat alarm before
     * finishing. The store is reached through StorageHandler (the one gateway returns), so this
     * also works before the service has connected.
     */
    @Override
    public void clear(View view) {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();

        }
        Device d = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
        String deviceState = d.getDeviceState();

        try {
            JSONObject jsonObject = new JSONObject(deviceState);
            jsonObject.put("switch_1", "0");
            d.setDeviceState(jsonObject.toString());
            StorageHandler.getInstance().getDeviceStorage().modifyDevice(d);
        } catch (JSONException e) {
            Log.e("AlarmSensor", "Failed to parse devicestate" + e.getMessage());
        }
        CallingBellAlarmManager.getInstance().resetRepeatAlarm();
        // super.clear finishes the activity, so it runs last.
        super.clear(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling_alarm);


    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void updateView() {
        super.updateView();
        // Reads through the connected gateway, which AlarmActivity sets before calling this
        // method.
        updateViewDevice(gateway.getDeviceStorage().getDevice(deviceId));
    }

    @Override
    protected void updateViewDevice(Device device) {
        super.updateViewDevice(device);

        // While CallingBellAlarmManager reports a repeat alarm, events change nothing on screen
        // and start no sound.
        if (CallingBellAlarmManager.getInstance().isRepeatAlarm()) {
            return;
        }
        String state = device.getDeviceState();
        String info = device.getDeviceInfo();
        boolean stateAlarm = false;
        // isArmed starts true. If getBoolean throws because the key is missing, the catch keeps it
        // true. A state that fails to parse skips the info read and leaves stateAlarm false.
        boolean isArmed = true;
        try {
            JSONObject jsonObject = new JSONObject(state);
            // String.valueOf accepts switch_1 stored either as the number 1 or as the string "1".
            String dstate = String.valueOf(jsonObject.get("switch_1"));
            if (dstate.equals("1")) {
                stateAlarm = true;
            }
            jsonObject = new JSONObject(info);
            isArmed = jsonObject.getBoolean("isArmed");
        } catch (JSONException e) {
            Log.e("AlarmSensor", "Failed to parse devicestate" + e.getMessage());
        }

        if (stateAlarm && isArmed) {
            ((ImageView) findViewById(R.id.fireindicatorimg)).setImageResource(R.drawable.callingbell_alarm);
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // The old ringtone is stopped before it is replaced, so a repeated event does not
            // leave an earlier sound playing.
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

            // getRingtone can return null, and playback is then skipped.
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }

}
