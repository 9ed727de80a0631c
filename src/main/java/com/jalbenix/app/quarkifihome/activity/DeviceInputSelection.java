package com.jalbenix.app.quarkifihome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.util.SceneConfHolder;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chooses the state each output of one switch device takes in a scene: on/off for switch outputs,
 * a level for dimmers. Saving (menu save_form) hands the device back to the scene through SceneConfHolder.device.
 */
public class DeviceInputSelection extends AppCompatActivity {

    private String sceneId, deviceId;
    private Device device = null;
    private boolean fromSceneDevices = false;
    private JSONObject stateJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_input_selection);
        Intent intent = getIntent();
        this.sceneId = intent.getStringExtra("sceneId");
        this.deviceId = intent.getStringExtra("deviceId");
        inflate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scene_dev_setup_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save_form:
                saveConfig();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks the device up as IRInputSelection does: the scene being edited, then the stored scene,
     * then device storage. A device from storage starts from its current state.
     */
    private void inflate() {
        for (Device d : SceneConfHolder.sceneDevices) {
            if (d.getDeviceId().equals(deviceId)) {
                device = d;
                fromSceneDevices = true;
                break;
            }
        }
        List<Device> sceneDevices = StorageHandler.getInstance().getSceneStorage().getDevices(sceneId);
        if (sceneDevices != null && device == null) {
            for (Device d : sceneDevices) {
                if (d.getDeviceId().equalsIgnoreCase(deviceId)) {
                    device = d;
                    fromSceneDevices = true;
                    break;
                }
            }
        }
        if (device == null) {
            device = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
        }
        try {
            stateJson = new JSONObject(fromSceneDevices ? device.getDeviceStateR() : device.getDeviceState());
            setTitle(device.getName());
            LinearLayout holder = (LinearLayout) findViewById(R.id.swxholder);
            Iterator<String> keys = stateJson.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                if (key.startsWith("switch")) {
                    Switch output = new Switch(this);
                    output.setText(key);
                    output.setChecked(!stateJson.getString(key).equals("0"));
                    output.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            put(key, isChecked ? "1" : "0");
                        }
                    });
                    holder.addView(output);
                } else if (key.startsWith("dimmer")) {
                    TextView label = new TextView(this);
                    label.setText(key);
                    holder.addView(label);
                    SeekBar level = new SeekBar(this);
                    level.setMax(100);
                    level.setProgress(Integer.parseInt(stateJson.getString(key)));
                    level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            put(key, Integer.toString(progress));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    holder.addView(level);
                }
            }
        } catch (Exception e) {
            Log.e("json error", "device state " + e.getMessage());
        }
    }

    private void put(String key, String value) {
        try {
            stateJson.put(key, value);
        } catch (JSONException je) {
            Log.e("json error", je.getMessage());
        }
    }

    /**
     * A scene device is updated in place; otherwise a copy joins the scene with the chosen state.
     */
    private void saveConfig() {
        if (device != null) {
            if (fromSceneDevices) {
                device.setDeviceState(stateJson.toString());
                device.setSynchState(0);
                SceneConfHolder.device = device;
            } else {
                Device d = new Device();
                d.setExcludeScene(false);
                d.setName(device.getName());
                d.setDeviceType(device.getDeviceType());
                d.setDeviceId(device.getDeviceId());
                d.setDeviceInfo(device.getDeviceInfo());
                d.setDeviceState(stateJson.toString());
                d.setDeviceChangeCounter(device.getDeviceChangeCounter());
                d.setDeviceLocation(device.getDeviceLocation());
                SceneConfHolder.device = d;
            }
        }
        finish();
    }
}
