/*
 * Drives a remote for air conditioners reached through IR blaster devices. onCreate builds one tab
 * per IR blaster whose device info holds a non-empty "ac" value. Selecting a tab sets
 * selectedDeviceId, acBrand and currentDevice, which each button press then reads. In normal mode
 * disPatch sends the command through IRDispatcher.launchAC when isAtAhome() is true. Otherwise it
 * builds an "acMake:brand:flag:temperature" string and sendAcState writes it into the device state
 * and syncs it. When the screen is started with action "CONFIG", presses go to applyConfigClick
 * instead, which leaves the command in IRBlastConfHolder and closes the screen.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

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

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ACRemoteView extends AppCompatActivity {

    private String selectedDeviceId;
    private Device currentDevice;
    /**
     * Starts at 21 on every launch. disPatch keeps it between 16 and 25, and applyConfigClick
     * keeps it between 18 and 25.
     */
    private int temperature = 21;
    /**
     * Used as it stands when no tab gets selected, for example when no device matches.
     */
    private String acBrand = "LG";
    private DeviceCallable deviceCallback;
    private String action = "";
    /**
     * Set only in onCreate from the "CONFIG" action, and from then on it routes every press to
     * applyConfigClick.
     */
    private boolean configMode = false;

    /**
     * Maps a device id to the "ac" value from its device info. It is filled while the tabs are
     * built, so onTabSelected can look up the brand from the tab's tag.
     */
    private HashMap<String, String> tabBrands = new HashMap<>();

    public void disPatch(View view) {
        if (configMode) {
            applyConfigClick(view);
        } else {
            // Read again from storage on each press, so sendAcState edits the latest stored state
            // of the selected device.
            currentDevice = StorageHandler.getInstance().getDeviceStorage().getDevice(selectedDeviceId);
            ((TextView) findViewById(R.id.textView10)).setText("");
            try {
                IRDispatcher irDispatcher = IRDispatcher.getInstance();
                boolean isWifiAvailable = WifiStateNotifier.getInstance().isAtAhome();

                switch (view.getId()) {
                    case R.id.button:
                        // At the lower bound the press returns at once, so the temperature label
                        // is not refreshed either.
                        if (temperature == 16) {
                            return;
                        }
                        if (!isWifiAvailable) {
                            temperature = temperature - 1;
                            // Example: at 21 with brand "LG" this sends "acMake:LG:false:20".
                            sendAcState("acMake:" + acBrand + ":false:" + temperature);
                        } else
                            IRDispatcher.getInstance().launchAC(this, null, acBrand, false, --temperature, selectedDeviceId, deviceCallback, false);
                        break;
                    case R.id.button2:
                        if (temperature == 25) {
                            return;
                        }
                        if (!isWifiAvailable) {
                            temperature = temperature + 1;
                            sendAcState("acMake:" + acBrand + ":false:" + temperature);
                        } else
                            IRDispatcher.getInstance().launchAC(this, null, acBrand, false, ++temperature, selectedDeviceId, deviceCallback, false);
                        break;

                    // button3 resends the current temperature with flag false and button4 with
                    // flag true. Neither changes the temperature.
                    case R.id.button3:
                        if (isWifiAvailable) {
                            irDispatcher.launchAC(this, null, acBrand, false, temperature, selectedDeviceId, deviceCallback, false);
                        } else
                            sendAcState("acMake:" + acBrand + ":false:" + temperature);
                        break;
                    case R.id.button4:
                        if (isWifiAvailable) {
                            irDispatcher.launchAC(this, null, acBrand, true, temperature, selectedDeviceId, deviceCallback, false);
                        } else
                            sendAcState("acMake:" + acBrand + ":true:" + temperature);
                        break;
                }
            } catch (Exception e) {
            }
            ((TextView) findViewById(R.id.textView9)).setText(temperature + " Deg C");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ac_remote_view);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        List<Device> devices = StorageHandler.getInstance().getDeviceStorage().getDevices();

        // Registered before any tab is added, so the selections made in the loop below already go
        // through this listener.
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.e("tab", "selected");
                // The tag is the device id set when the tab was built.
                selectedDeviceId = (String) tab.getTag();
                acBrand = tabBrands.get(selectedDeviceId);
                currentDevice = StorageHandler.getInstance().getDeviceStorage().getDevice(selectedDeviceId);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        final Intent intent = getIntent();
        selectedDeviceId = intent.getStringExtra("deviceId");
        // Kept as a separate copy because tab selection overwrites selectedDeviceId while the loop
        // below is still filtering against the requested id.
        final String requestedDeviceId = selectedDeviceId;
        action = intent.getStringExtra("action");
        // "CONFIG" also empties IRBlastConfHolder, so only a press made on this screen leaves a
        // command there.
        if (action != null && action.equals("CONFIG")) {
            configMode = true;
            IRBlastConfHolder.clear();
        }

        for (Device device : devices) {
            // Uses contains, so any device type that includes "IRBLAST" qualifies.
            if (device.getDeviceType().contains("IRBLAST")) {
                // without a requested device every IR blaster with an AC configured gets a tab
                if (requestedDeviceId == null || (requestedDeviceId != null && device.getDeviceId().equals(requestedDeviceId))) {
                    try {
                        JSONObject deviceInfo = new JSONObject(device.getDeviceInfo());
                        // This parse is kept only for its exception. A device whose state is not
                        // valid JSON ends up in the catch, which skips that device.
                        new JSONObject(device.getDeviceState());
                        deviceInfo.keys();
                        // A missing, null or empty "ac" entry means no AC is configured, so the
                        // device gets no tab.
                        if (!deviceInfo.isNull("ac") && !deviceInfo.getString("ac").equals("")) {
                            TabLayout.Tab tab = tabLayout.newTab();
                            tab.setText(device.getDeviceLocation());
                            tab.setTag(device.getDeviceId());
                            tabBrands.put(device.getDeviceId(), deviceInfo.getString("ac"));
                            tabLayout.addTab(tab);
                            // With several matches each new tab is selected in turn, so the last
                            // matched device ends up selected.
                            tab.select();

                        }
                    } catch (Exception e) {
                        Log.e("SceneLightsMgr", "invalid device state" + e.getMessage());
                        continue;
                    }

                }
            }

        }
        // Created after the tabs and passed to launchAC by disPatch. The text change is posted
        // with runOnUiThread, so it runs on the UI thread whichever thread calls finish.
        deviceCallback = new DeviceCallable() {
            @Override
            public void finish(String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.textView10)).setText("AC Activated successfully..");
                    }
                });
            }
        };
    }

    /**
     * The brand parameter carries the whole command string, for example "acMake:LG:true:21". It is
     * stored under "ac", with "trig" set to "ac", in the device's JSON state, and the device is
     * handed to a DeviceSynchSetJob run by ActionExecutor.
     */
    private void sendAcState(String brand) {
        try {
            // The dispatcher gets this activity before show(). clear() is called when the sync
            // completes, or in the catch below when the state cannot be built.
            IRDispatcher.getInstance().setActivity(this);
            IRDispatcher.getInstance().show();
            JSONObject state = new JSONObject(currentDevice.getDeviceState());
            state.put("ac", brand);
            state.put("trig", "ac");
            String newState = state.toString();
            // The device object is updated before the job is created, so the job works with the
            // new state.
            currentDevice.setDeviceState(newState);
            ActionExecutor.execute(new DeviceSynchSetJob(currentDevice, new SynchJobListener() {
                @Override
                public void synchStarted() {

                }

                @Override
                public void synchCompleted(SynchReport report) {
                    // Clears the dispatcher before posting the success text to the UI thread.
                    IRDispatcher.getInstance().clear();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.textView10)).setText("AC Activated successfully..");
                        }
                    });

                }
            }));

        } catch (Exception e) {
            Log.e("Lightscontrl", "error in json parse" + e.getMessage());
            IRDispatcher.getInstance().clear();
        }
    }

    // In CONFIG mode a button press stores the AC command for the IR blaster config and closes.
    private void applyConfigClick(View view) {
        switch (view.getId()) {
            case R.id.button:
                // Lowering clamps at 18. Because the field starts at 21 on each launch, one press
                // with brand LG stores "acMake:LG:false:20-2".
                temperature = temperature - 1;
                if (temperature <= 18) {
                    temperature = 18;
                }
                String multiConf = "acMake:" + acBrand + ":false:" + temperature;
                // Every command stored in this mode gets the "-2" suffix and trig "ac".
                IRBlastConfHolder.multiConf = multiConf + "-2";
                IRBlastConfHolder.trig = "ac";
                finish();
                break;
            case R.id.button2:
                temperature = temperature + 1;
                // Raising clamps at 25, so a press from 24 or 25 stores 25.
                if (temperature >= 25) {
                    temperature = 25;
                }
                multiConf = "acMake:" + acBrand + ":false:" + temperature;
                IRBlastConfHolder.multiConf = multiConf + "-2";
                IRBlastConfHolder.trig = "ac";
                finish();
                break;

            case R.id.button3:
                multiConf = "acMake:" + acBrand + ":false:" + temperature;
                IRBlastConfHolder.multiConf = multiConf + "-2";
                IRBlastConfHolder.trig = "ac";
                finish();
                break;
            case R.id.button4:
                // button4 is the only button that stores the flag as true.
                multiConf = "acMake:" + acBrand + ":true:" + temperature;
                IRBlastConfHolder.multiConf = multiConf + "-2";
                IRBlastConfHolder.trig = "ac";
                finish();
                break;
        }
    }

}
