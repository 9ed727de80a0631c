/*
 * Activity that shows one tab per IR blaster device whose info JSON has a non-empty "scr" entry,
 * used to raise or lower a screen. Button taps arrive at disPatch. In config mode (intent action
 * "CONFIG") a tap records the chosen command in IRBlastConfHolder and closes the activity.
 * Otherwise the selected tab's screen config is loaded as a button list. When WifiStateNotifier
 * reports being at home, the matching raw IR code goes to IRDispatcher. Away from home, the new
 * state is written to the device and synced through a DeviceSynchSetJob. Tab selection keeps
 * selectedDeviceId, currentScreenConf and selectedDevice in step.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.cloudsvc.DeviceSynchSetJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.DeviceCallable;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;
import com.jalbenix.app.quarkifihome.util.IRDispatcher;
import com.jalbenix.app.quarkifihome.util.IRJSONHelper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenRemoteView extends AppCompatActivity {

    /**
     * Starts as the intent's deviceId, then is replaced on every tab selection. It is the key into
     * screenConfs.
     */
    private String selectedDeviceId;
    /**
     * The screen config name for the selected tab, passed to IRJSONHelper.getJSON to load its
     * button list.
     */
    private String currentScreenConf = "";
    private String action = "";
    private boolean configMode = false;
    /**
     * Maps device id to that device's "scr" value, filled while the tabs are built.
     */
    private HashMap<String, String> screenConfs = new HashMap<>();
    private Device selectedDevice;

    /**
     * Each tap reloads the device from storage so pushScreenState starts from its stored state.
     * button3 means "down" and button4 means "up"; other ids do nothing. Any JSON or lookup
     * failure is only logged.
     */
    public void disPatch(View view) {
        if (configMode) {
            setConfigForButton(view);
        } else {
            selectedDevice = StorageHandler.getInstance().getDeviceStorage().getDevice(selectedDeviceId);
            try {
                JSONObject allButtonsObj = new JSONObject(IRJSONHelper.getJSON(this, currentScreenConf));
                JSONArray allButtons = allButtonsObj.getJSONArray("buttons");
                IRDispatcher dispatcher = IRDispatcher.getInstance();
                boolean atHome = WifiStateNotifier.getInstance().isAtAhome();
                switch (view.getId()) {
                    case R.id.button3:
                        if (!atHome) {
                            pushScreenState("down");
                        } else {
                            // getRawData returns an empty array when no button with that id exists
                            // in the config, and that empty array is still passed to launch.
                            dispatcher.launch(this, view, getRawData(allButtons, "down"), new int[]{}, new int[]{}, selectedDeviceId, "scr", "down");
                        }
                        break;
                    case R.id.button4:
                        if (!atHome) {
                            pushScreenState("up");
                        } else {
                            dispatcher.launch(this, view, getRawData(allButtons, "up"), new int[]{}, new int[]{}, selectedDeviceId, "scr", "up");
                        }
                        break;
                }

            } catch (Exception e) {
                Log.e("Error ", e.getLocalizedMessage());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_remote_view);

        TabLayout tabLayout = findViewById(R.id.tablayout);
        List<Device> devices = StorageHandler.getInstance().getDeviceStorage().getDevices();


        // Registered before any tab is added, so selecting tabs in the loop below fires it and
        // fills the selection fields.
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.e("tab", "selected");
                selectedDeviceId = (String) tab.getTag();
                currentScreenConf = screenConfs.get(selectedDeviceId);
                selectedDevice = StorageHandler.getInstance().getDeviceStorage().getDevice(selectedDeviceId);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        Intent intent = getIntent();
        // With a deviceId, only that device can get a tab. Without one, every IR blaster with a
        // screen config gets a tab, and the last one added ends up selected.
        selectedDeviceId = intent.getStringExtra("deviceId");
        final String requestedDeviceId = selectedDeviceId;
        action = intent.getStringExtra("action");
        if (action != null) {
            // Config mode clears any earlier IR blaster config before the user picks a command.
            if (action.equals("CONFIG")) {
                configMode = true;
                IRBlastConfHolder.clear();
            }
        }

        for (Device device : devices) {
            // Uses contains, so any type string that includes "IRBLAST" matches.
            if (device.getDeviceType().contains("IRBLAST")) {
                if (requestedDeviceId != null) {
                    if (requestedDeviceId == null || !device.getDeviceId().equals(requestedDeviceId)) {
                        continue;
                    }
                }
                // Both info and state must parse as JSON. A failure skips only that device, and
                // devices after it are still checked.
                try {
                    JSONObject deviceConf = new JSONObject(device.getDeviceInfo());
                    new JSONObject(device.getDeviceState());
                    deviceConf.keys();
                    // A missing, JSON-null or empty "scr" value gives no tab.
                    if (!deviceConf.isNull("scr")) {
                        if (!deviceConf.getString("scr").equals("")) {
                            TabLayout.Tab mTab = tabLayout.newTab();
                            mTab.setText(device.getDeviceLocation());
                            mTab.setTag(device.getDeviceId());
                            screenConfs.put(device.getDeviceId(), deviceConf.getString("scr"));
                            tabLayout.addTab(mTab);
                            mTab.select();


                        }
                    }
                } catch (Exception e) {
                    Log.e("SceneLightsMgr", "invalid device state" + e.getMessage());
                    continue;
                }
            }
        }
        new DeviceCallable() {
            @Override
            public void finish(String param) {
            }
        };
    }

    /**
     * Binds the dispatcher to this activity and calls show. It then sets "scr" to the new state
     * and "trig" to the key that changed, stores the result on the device object, and runs the
     * sync job. The dispatcher is cleared when the sync completes or when JSON parsing fails.
     */
    private void pushScreenState(String statename) {
        try {
            IRDispatcher.getInstance().setActivity(this);
            IRDispatcher.getInstance().show();
            JSONObject delta = new JSONObject(selectedDevice.getDeviceState());
            delta.put("scr", statename);
            delta.put("trig", "scr");
            String newState = delta.toString();
            selectedDevice.setDeviceState(newState);
            ActionExecutor.execute(new DeviceSynchSetJob(selectedDevice, new SynchJobListener() {
                @Override
                public void synchStarted() {
                }

                @Override
                public void synchCompleted(SynchReport report) {
                    IRDispatcher.getInstance().clear();
                }
            }));
        } catch (Exception e) {
            Log.e("Lightscontrl", "error in json parse" + e.getMessage());
            IRDispatcher.getInstance().clear();
        }
    }

    /**
     * Linear search for the first button whose "button_id" matches; its "rawData" ints are copied
     * out. For example, with [{"button_id":"up","rawData":[9000,4500]}], "up" gives {9000,4500}
     * and "down" gives an empty array. A button without "rawData" throws JSONException to the
     * caller, which logs it.
     */
    private int[] getRawData(JSONArray buttons, String buttonId) throws JSONException {
        for (int i = 0; i < buttons.length(); i++) {
            JSONObject buttonObj = (JSONObject) buttons.get(i);
            String id = buttonObj.getString("button_id");
            if (id.equals(buttonId)) {
                int rawBytes[] = new int[((JSONObject) buttons.get(i)).getJSONArray("rawData").length()];
                for (int j = 0; j < rawBytes.length; j++) {
                    rawBytes[j] = ((JSONObject) buttons.get(i)).getJSONArray("rawData").getInt(j);

                }
                return rawBytes;
            }

        }
        return new int[]{};
    }

    /**
     * Stores "down-3" or "up-3" with trigger "scr" in the static holder and closes. The choice is
     * passed on only through IRBlastConfHolder, since no result is set on the activity.
     */
    private void setConfigForButton(View view) {
        switch (view.getId()) {
            case R.id.button3:
                IRBlastConfHolder.multiConf = "down-3";
                IRBlastConfHolder.trig = "scr";
                finish();
                break;
            case R.id.button4:
                IRBlastConfHolder.multiConf = "up-3";
                IRBlastConfHolder.trig = "scr";
                finish();
                break;
        }
    }
}
