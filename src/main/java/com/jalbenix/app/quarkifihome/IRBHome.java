package com.jalbenix.app.quarkifihome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.activity.ACRemoteView;
import com.jalbenix.app.quarkifihome.activity.IRTvDashBoard;
import com.jalbenix.app.quarkifihome.activity.MultimediaRemoteView;
import com.jalbenix.app.quarkifihome.activity.ProjectorRemoteView;
import com.jalbenix.app.quarkifihome.activity.ScreenRemoteView;
import com.jalbenix.app.quarkifihome.activity.SensorList;
import com.jalbenix.app.quarkifihome.activity.TVRecorder;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home of the sensors and IR blasters, opened by the home screen's sensors button. It leads to the
 * sensor list and, for every IRBLAST device, to its TV remote recorder and to each remote its info
 * JSON sets up ("ac", "proj", "scr", "multi", "tv"; an empty value means not set up).
 */
public class IRBHome extends AppCompatActivity {

    private LinearLayout blasterHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_irb_home);
        blasterHolder = (LinearLayout) findViewById(R.id.irbholder);
    }

    /**
     * The blaster list is rebuilt on every resume, so remotes set up meanwhile show up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        blasterHolder.removeAllViews();
        for (Device device : StorageHandler.getInstance().getDeviceStorage().getDevices()) {
            if (!device.getDeviceType().contains("IRBLAST")) {
                continue;
            }
            TextView name = new TextView(this);
            name.setText(device.getName());
            blasterHolder.addView(name);
            addButton(device.getDeviceId(), TVRecorder.class, R.string.irb_recorder);
            try {
                JSONObject remotes = new JSONObject(device.getDeviceInfo());
                Iterator<String> keys = remotes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (remotes.getString(key).isEmpty()) {
                        continue;
                    }
                    addRemoteButton(device.getDeviceId(), key);
                }
            } catch (JSONException e) {
                Log.e("IRBHome", "bad device info " + e.getMessage());
            }
        }
    }

    public void startSensors(View view) {
        startActivity(new Intent(this, SensorList.class));
    }

    /**
     * Unknown remote kinds get no button. The remote screens are told the blaster's id; the TV
     * dashboard pages through the rooms itself.
     */
    private void addRemoteButton(final String deviceId, String kind) {
        final Class<?> target;
        int label;
        switch (kind) {
            case "ac":
                target = ACRemoteView.class;
                label = R.string.irb_remote_ac;
                break;
            case "proj":
                target = ProjectorRemoteView.class;
                label = R.string.irb_remote_proj;
                break;
            case "scr":
                target = ScreenRemoteView.class;
                label = R.string.irb_remote_scr;
                break;
            case "multi":
                target = MultimediaRemoteView.class;
                label = R.string.irb_remote_multi;
                break;
            case "tv":
                target = IRTvDashBoard.class;
                label = R.string.irb_remote_tv;
                break;
            default:
                return;
        }
        addButton(deviceId, target, label);
    }

    private void addButton(final String deviceId, final Class<?> target, int label) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IRBHome.this, target);
                intent.putExtra("deviceId", deviceId);
                startActivity(intent);
            }
        });
        blasterHolder.addView(button);
    }
}
