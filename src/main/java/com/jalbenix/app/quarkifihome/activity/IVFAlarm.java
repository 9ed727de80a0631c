/*
 * Shows the state of a fluid-level sensor device and sounds an alarm. updateViewDevice reads the
 * device's JSON state and info, then sets the sync, online and level icons and labels. It starts
 * the default alarm ringtone when the device reports an alarm and is armed. clear stops that
 * ringtone, writes the alarm flag back as false to storage, and resets IVFAlarmManager's repeat
 * flag before the base clear runs. While that repeat flag is set, updateViewDevice does nothing
 * beyond the base update.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.network.controller.alarms.impl.IVFAlarmManager;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class IVFAlarm extends AlarmActivity {
    @Override
    public void clear(View view) {

        // ringtone and deviceId come from AlarmActivity. The ringtone is stopped first so the
        // sound ends even if the state update below fails.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }

        Device device = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
        String deviceState = device.getDeviceState();

        try {
            JSONObject deviceStateJSON = new JSONObject(deviceState);

            // Only the ivf_alarm key changes; the other state keys are kept and the whole object
            // is saved back. On a parse error nothing is stored, but the repeat flag is still
            // reset and the base clear still runs.
            deviceStateJSON.put("ivf_alarm", false);
            device.setDeviceState(deviceStateJSON.toString());
            StorageHandler.getInstance().getDeviceStorage().modifyDevice(device);

        } catch (JSONException e) {
            Log.e("AlarmSensor", "Failed to parse devicestate" + e.getMessage());
        }

        IVFAlarmManager.getInstance().resetRepeatAlarm();
        super.clear(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ivf_alarm);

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
        // Looks the device up through the inherited gateway, then renders it.
        Device device = gateway.getDeviceStorage().getDevice(deviceId);
        updateViewDevice(device);
    }

    @Override
    protected void updateViewDevice(Device device) {
        super.updateViewDevice(device);
        // While the repeat alarm is active, all parsing and the ringtone check are skipped; the
        // base update has already run by this point.
        if (IVFAlarmManager.getInstance().isRepeatAlarm()) {
            return;
        }


        String deviceState = device.getDeviceState();

        String deviceInfo = device.getDeviceInfo();


        // These defaults hold if parsing stops early. A missing or invalid state leaves no alarm.
        // If ivf_alarm reads true but isArmed is missing, the device still counts as armed and the
        // ringtone plays.
        boolean salineAlarm = false;
        boolean isArmed = true;

        try {
            JSONObject deviceStateJSON = new JSONObject(deviceState);

            salineAlarm = deviceStateJSON.getBoolean("ivf_alarm");

            JSONObject deviceInfoJSON = new JSONObject
                    (deviceInfo);
            isArmed = deviceInfoJSON.getBoolean("isArmed");

            // Each optional number falls back to 1 when its key is absent or holds JSON null.
            long ttf;
            if (!deviceInfoJSON.isNull("ttf")) {
                ttf = deviceInfoJSON.getLong("ttf");
            } else {
                ttf = 1;
            }

            long recorded;
            if (!deviceStateJSON.isNull("last_record")) {
                recorded = deviceStateJSON.getLong("last_record");
            } else {
                recorded = 1;
            }


            long threshold;
            if (!deviceInfoJSON.isNull("threshold")) {
                threshold = deviceInfoJSON.getLong("threshold");
            } else {
                threshold = 1;
            }

            long totalWeight;
            if (!deviceInfoJSON.isNull("weight")) {
                totalWeight = deviceInfoJSON.getLong("weight");
            } else {
                totalWeight = 1;
            }

            long lastThresh;
            if (!deviceStateJSON.isNull("threshold")) {
                lastThresh = deviceStateJSON.getLong("threshold");
            } else {
                lastThresh = 1;
            }


            // The icon shows a sync problem whenever the threshold stored in the device state
            // differs from the one in the device info.
            if (lastThresh != threshold) {

                ImageView syncindicator = (ImageView) findViewById(R.id.synchindicator);
                syncindicator.setImageResource(R.drawable.ic_sync_problem_red_800_24dp);

            } else {
                ImageView syncindicator = (ImageView) findViewById(R.id.synchindicator);
                syncindicator.setImageResource(R.drawable.ic_sync_light_green_a700_24dp);
            }



            if (device.isConnectionState()) {
                ImageView onlineindicator = (ImageView) findViewById(R.id.onlineindicator);
                onlineindicator.setImageResource(android.R.drawable.presence_online);
            } else {
                ImageView onlineindicator = (ImageView) findViewById(R.id.onlineindicator);
                onlineindicator.setImageResource(android.R.drawable.presence_busy);
            }

            TextView wateramountindicator = (TextView) findViewById(R.id.salineindicatorcurent);
            wateramountindicator.setText("Current remaining : " + recorded+ " ml");

            // The checks run in order and the first match wins. Example with threshold 50 and
            // weight 500: 40 ml shows danger, 460 shows full (at least 450), 320 shows warning (at
            // least 300) and 210 shows near danger (at least 200). 150 matches none, which leaves
            // the image as it was.
            if(recorded<=threshold){
                ImageView waterhandler = (ImageView) findViewById(R.id.salineindicatorimg);
                waterhandler.setImageResource(R.drawable.salinedanger);
            }
            else
            if(recorded>=.9*totalWeight){
                ImageView waterhandler = (ImageView) findViewById(R.id.salineindicatorimg);
                waterhandler.setImageResource(R.drawable.fullsaline);
            }
            else
            if(recorded>=.6*totalWeight){
                ImageView waterhandler = (ImageView) findViewById(R.id.salineindicatorimg);
                waterhandler.setImageResource(R.drawable.salinewarning);
            }
            else
            if(recorded>=.4*totalWeight){
                ImageView waterhandler = (ImageView) findViewById(R.id.salineindicatorimg);
                waterhandler.setImageResource(R.drawable.salineneardanger);
            }



            TextView loc_indicator = (TextView) findViewById(R.id.salinelocation);
            loc_indicator.setText(device.getDeviceLocation());

            // ttf is divided as a long, so the minutes come out whole: 150000 gives 2.
            double time_finish_mins = ttf/1000/60;
            String timeFinishMsg = "";
            if (time_finish_mins>0) {
                timeFinishMsg = "Time to finish  -" + time_finish_mins + " mins";
            }

            String timeStampToRemove = "";
            if(ttf>1){
                long ttf_formatted = ttf/1000;
                long result = System.currentTimeMillis() + ttf_formatted;
                Date dateFuture = new Date(result);
                Calendar cal = Calendar.getInstance();
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minutes = cal.get(Calendar.MINUTE);
                timeStampToRemove = "Approx end time - "+hour+" : "+minutes;
            }

            TextView ttf_indicator = (TextView) findViewById(R.id.salineindicatorthresh);
            ttf_indicator.setText("Threshold  Alarm - "+threshold);

            TextView ttf_disc = (TextView) findViewById(R.id.salineindicatortotal);
            ttf_disc.setText("Total weight - "+totalWeight);


        } catch (JSONException e) {
            Log.e("AlarmSensor", "Failed to parse devicestate" + e.getMessage());
        }

        // This uses the values parsed above, and the danger image overrides whatever the level
        // checks chose. A new ringtone is fetched only when none is playing, so repeated updates
        // do not stack sounds. It is kept in the inherited field so that clear can stop it.
        if (salineAlarm && isArmed) {
            ImageView waterhandler = (ImageView) findViewById(R.id.salineindicatorimg);
            waterhandler.setImageResource(R.drawable.salinedanger);

            if (ringtone == null || !ringtone.isPlaying()) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                if (ringtone != null) {
                    ringtone.play();
                }
            }
        }
    }
}
