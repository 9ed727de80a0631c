/*
 * Acts as an infrared remote for projectors attached to IRBLAST devices, with one tab per device
 * whose info JSON has a non-empty "proj" brand. Selecting a tab sets the current device id, device
 * and brand, and shows the direction and menu buttons only for the brand "optoma". Button taps go
 * through disPatch. In CONFIG mode the tapped command is stored in IRBlastConfHolder and the
 * activity finishes. Otherwise the command is blasted from the brand's raw code table when
 * WifiStateNotifier reports being at home, or it is written into the device state and synced
 * through a DeviceSynchSetJob.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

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
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectorRemoteView extends AppCompatActivity {
    /**
     * Brand taken from the selected device's "proj" info; it selects the code table that
     * IRJSONHelper loads.
     */
    private String brand = "";
    /**
     * Starts as the intent's deviceId and is replaced on every tab selection.
     */
    private String deviceId;
    /**
     * Reloaded from storage on each tab selection and each tap, so sendIrCommand builds on the
     * latest stored state.
     */
    private Device device;
    private String action = "";
    /**
     * Set when the intent's action is CONFIG; taps then record a command instead of sending it.
     */
    private boolean configMode = false;
    /**
     * Brand per device id, filled in onCreate and read by the tab listener.
     */
    private HashMap<String, String> brandByDeviceId = new HashMap<>();

    /**
     * Click handler for all remote buttons; it switches on the view id.
     */
    public void disPatch(View v) {
        if (configMode) {
            saveConfigAndFinish(v);
        } else {

            device = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);

            try {
                // The code table is loaded before the at-home check, so a load or parse failure
                // also stops the away path, and the error is only logged.
                String json = IRJSONHelper.getJSON(ProjectorRemoteView.this, brand);
                JSONArray buttonsSet = new JSONObject(json).getJSONArray("buttons");
                IRDispatcher irDispatcher = IRDispatcher.getInstance();
                // At home the raw codes go to IRDispatcher directly; away, the command name is
                // written into the device state for syncing.
                boolean atHome = WifiStateNotifier.getInstance().isAtAhome();

                switch (v.getId()) {
                    // This button sends "input" when away but uses the "source" codes at home.
                    case R.id.button13:
                        if (!atHome) {
                            sendIrCommand("input");
                            return;
                        }
                        // If the table has no entry for the button, getRawCodes returns an empty
                        // array and launch receives no codes.
                        irDispatcher.launch(ProjectorRemoteView.this, v, getRawCodes(buttonsSet, "source"), new int[]{}, new int[]{}, deviceId, "proj", "source");
                        break;

                    case R.id.button3:
                        if (!atHome) {
                            sendIrCommand("pwron");
                            return;
                        }
                        irDispatcher.launch(ProjectorRemoteView.this, v, getRawCodes(buttonsSet, "pwron"), new int[]{}, new int[]{}, deviceId, "proj", "pwron");
                        break;

                    case R.id.button4:
                        if (!atHome) {
                            sendIrCommand("pwroff");
                            return;
                        }
                        irDispatcher.launch(ProjectorRemoteView.this, v, getRawCodes(buttonsSet, "pwroff"), new int[]{}, new int[]{}, deviceId, "proj", "pwroff");
                        break;

                    case R.id.imageButton14:
                        if (!atHome) {
                            sendIrCommand("up");
                            return;
                        }
                        irDispatcher.launch(ProjectorRemoteView.this, v, getRawCodes(buttonsSet, "up"), new int[]{}, new int[]{}, deviceId, "proj", "up");
                        break;

                    case R.id.imageButton16:
                        if (!atHome) {
                            sendIrCommand("right");
                            return;
                        }
                        irDispatcher.launch(ProjectorRemoteView.this, v, getRawCodes(buttonsSet, "right"), new int[]{}, new int[]{}, deviceId, "proj", "right");
                        break;


                    case R.id.imageButton21:
                        if (!atHome) {
                            sendIrCommand("left");
                            return;
                        }
                        irDispatcher.launch(ProjectorRemoteView.this, v, getRawCodes(buttonsSet, "left"), new int[]{}, new int[]{}, deviceId, "proj", "left");
                        break;


                    case R.id.imageButton22:
                        if (!atHome) {
                            sendIrCommand("down");
                            return;
                        }
                        irDispatcher.launch(ProjectorRemoteView.this, v, getRawCodes(buttonsSet, "down"), new int[]{}, new int[]{}, deviceId, "proj", "down");
                        break;


                    case R.id.imageButton23:
                        if (!atHome) {
                            sendIrCommand("enter");
                            return;
                        }
                        irDispatcher.launch(ProjectorRemoteView.this, v, getRawCodes(buttonsSet, "enter"), new int[]{}, new int[]{}, deviceId, "proj", "enter");
                        break;


                    case R.id.imageButton24:
                        if (!atHome) {
                            sendIrCommand("exit");
                            return;
                        }
                        irDispatcher.launch(ProjectorRemoteView.this, v, getRawCodes(buttonsSet, "exit"), new int[]{}, new int[]{}, deviceId, "proj", "exit");
                        break;


                    case R.id.imageButton25:
                        if (!atHome) {
                            sendIrCommand("home");
                            return;
                        }
                        irDispatcher.launch(ProjectorRemoteView.this, v, getRawCodes(buttonsSet, "home"), new int[]{}, new int[]{}, deviceId, "proj", "home");
                        break;

                    // Sends "source" in both paths, the same codes button13 uses at home.
                    case R.id.imageButton28:
                        if (!atHome) {
                            sendIrCommand("source");
                            return;
                        }
                        irDispatcher.launch(ProjectorRemoteView.this, v, getRawCodes(buttonsSet, "source"), new int[]{}, new int[]{}, deviceId, "proj", "source");
                        break;
                }

            } catch (Exception e) {
                // Any failure, such as an unknown brand or malformed JSON, is only logged, and no
                // command goes out.
                android.util.Log.e("Error ", e.getLocalizedMessage());
            }


        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proj_remote_view);
        final TabLayout tabLayout = findViewById(R.id.tablayout);
        List<Device> devices = StorageHandler.getInstance().getDeviceStorage().getDevices();
        // Registered before tabs are added, so the automatic selection of the first tab and each
        // select() call below run this handler.
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.e("tab", "selected");
                deviceId = (String) tab.getTag();
                brand = brandByDeviceId.get(deviceId);
                device = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
                // Only the brand "optoma" shows the eight direction and menu buttons; button13,
                // button3 and button4 stay as laid out for every brand.
                if (brand.equals("optoma")) {
                    showRemoteButtons();
                } else {
                    hideRemoteButtons();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        Intent it = this.getIntent();

        deviceId = it.getStringExtra("deviceId");
        final String requestedDeviceId = deviceId;
        action = it.getStringExtra("action");

        // An intent without an action gives normal remote mode; CONFIG also clears the held
        // configuration.
        if (action != null) {

            if (action.equals("CONFIG")) {

                configMode = true;
                IRBlastConfHolder.clear();
            }
        }


        for (Device device : devices) {
            if (device.getDeviceType().contains("IRBLAST")) {
                // With a deviceId in the intent, only that device gets a tab; without one, every
                // qualifying IRBLAST device does.
                if ((requestedDeviceId != null) && (requestedDeviceId == null || !device.getDeviceId().equals(requestedDeviceId)))
                    continue;

                try {
                    JSONObject deviceInfo = new JSONObject(device.getDeviceInfo());
                    // Parsing the state checks it; a malformed state skips the device
                    JSONObject deviceState = new JSONObject(device.getDeviceState());
                    Iterator deviceStatekeys = deviceInfo.keys();
                    // Devices without a "proj" entry, or with an empty one, get no tab.
                    if (deviceInfo.isNull("proj")) {
                        continue;
                    }

                    if (deviceInfo.getString("proj").equals(""))
                        continue;

                    final TabLayout.Tab tab = tabLayout.newTab();
                    tab.setText(device.getDeviceLocation());
                    tab.setTag(device.getDeviceId());
                    // Stored before addTab, because adding the first tab selects it at once and
                    // the listener reads this map.
                    brandByDeviceId.put(device.getDeviceId(), deviceInfo.getString("proj"));
                    tabLayout.addTab(tab);
                    // Selecting each tab as it is added leaves the last qualifying device
                    // selected. If none qualify, no tab is selected and deviceId keeps the
                    // intent's value.
                    tab.select();

                } catch (Exception e) {
                    android.util.Log.e("SceneLightsMgr", "invalid device state" + e.getMessage());
                    // A parse error skips that device.
                    continue;
                }

            }
        }

        DeviceCallable deviceCallable = new DeviceCallable() {
            public void finish(String response) {
            }
        };
    }

    /**
     * Makes visible the eight buttons that disPatch maps to up, right, left, down, enter, exit,
     * home and source.
     */
    private void showRemoteButtons() {
        ImageButton source = this.findViewById(R.id.imageButton14);
        source.setVisibility(View.VISIBLE);

        ImageButton home = this.findViewById(R.id.imageButton16);
        home.setVisibility(View.VISIBLE);

        ImageButton menu = this.findViewById(R.id.imageButton21);
        menu.setVisibility(View.VISIBLE);

        ImageButton down = this.findViewById(R.id.imageButton22);
        down.setVisibility(View.VISIBLE);

        Button ok = this.findViewById(R.id.imageButton23);
        ok.setVisibility(View.VISIBLE);

        ImageButton installer = this.findViewById(R.id.imageButton24);
        installer.setVisibility(View.VISIBLE);

        ImageButton info = this.findViewById(R.id.imageButton25);
        info.setVisibility(View.VISIBLE);

        ImageButton back = this.findViewById(R.id.imageButton28);
        back.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps their layout space, so the other buttons do not move when
     * switching tabs.
     */
    private void hideRemoteButtons() {
        ImageButton source = this.findViewById(R.id.imageButton14);
        source.setVisibility(View.INVISIBLE);

        ImageButton home = this.findViewById(R.id.imageButton16);
        home.setVisibility(View.INVISIBLE);

        ImageButton menu = this.findViewById(R.id.imageButton21);
        menu.setVisibility(View.INVISIBLE);

        ImageButton down = this.findViewById(R.id.imageButton22);
        down.setVisibility(View.INVISIBLE);

        Button ok = this.findViewById(R.id.imageButton23);
        ok.setVisibility(View.INVISIBLE);

        ImageButton installer = this.findViewById(R.id.imageButton24);
        installer.setVisibility(View.INVISIBLE);

        ImageButton info = this.findViewById(R.id.imageButton25);
        info.setVisibility(View.INVISIBLE);

        ImageButton back = this.findViewById(R.id.imageButton28);
        back.setVisibility(View.INVISIBLE);

    }

    /**
     * Needs device to be set, as disPatch does before calling. IRDispatcher is shown first and
     * cleared when the sync completes or when the JSON step fails.
     */
    private void sendIrCommand(final String state) {
        try {
            IRDispatcher.getInstance().setActivity(this);
            IRDispatcher.getInstance().show();
            JSONObject deviceState;

            deviceState = new JSONObject(device.getDeviceState());
            // A state {"x":"1"} with command "up" becomes {"x":"1","proj":"up","trig":"proj"}.
            deviceState.put("proj", state);
            deviceState.put("trig", "proj");
            String jsonState = deviceState.toString();
            // The device object handed to the job already holds the new state.
            device.setDeviceState(jsonState);

            ActionExecutor.execute(new DeviceSynchSetJob(device, new SynchJobListener() {
                @Override
                public void synchStarted() {
                }

                @Override
                public void synchCompleted(SynchReport synchReport) {
                    // Cleared only on completion; synchStarted does nothing.
                    IRDispatcher.getInstance().clear();
                }
            }));

        } catch (Exception e) {
            // On a JSON failure no job was started, so the dispatcher is cleared here instead.
            android.util.Log.e("Lightscontrl", "error in json parse" + e.getMessage());
            IRDispatcher.getInstance().clear();
        }
    }

    /**
     * Returns the rawData integers of the first entry whose button_id equals actionButton; e.g.
     * {"button_id":"up","rawData":[10,20,30]} gives [10,20,30] for "up". With no match it returns
     * an empty array, and a malformed entry throws JSONException to the caller.
     */
    private int[] getRawCodes(JSONArray buttonsSet, String actionButton) throws JSONException {

        for (int i = 0; i < buttonsSet.length(); i++) {

            if (((JSONObject) buttonsSet.get(i)).getString("button_id").equals(actionButton)) {
                int[] codes = new int[((JSONObject) buttonsSet.get(i)).getJSONArray("rawData").length()];

                for (int j = 0; j < codes.length; j++) {
                    codes[j] = ((JSONObject) buttonsSet.get(i)).getJSONArray("rawData").getInt(j);

                }

                return codes;

            }

        }

        return new int[]{};
    }

    /**
     * Stores "<command>-3" in IRBlastConfHolder.multiConf and "proj" in trig for the tapped
     * button, using the same command names as the away path, then finishes. An unlisted view id
     * leaves the holder unchanged and the activity open.
     */
    private void saveConfigAndFinish(View v) {

        switch (v.getId()) {

            // button13 records input, matching its away command rather than the source codes it
            // blasts at home.
            case R.id.button13:
                IRBlastConfHolder.multiConf = "input-3";
                IRBlastConfHolder.trig = "proj";
                finish();
                break;

            case R.id.button3:
                IRBlastConfHolder.multiConf = "pwron-3";
                IRBlastConfHolder.trig = "proj";
                finish();
                break;

            case R.id.button4:
                IRBlastConfHolder.multiConf = "pwroff-3";
                IRBlastConfHolder.trig = "proj";
                finish();
                break;

            case R.id.imageButton14:
                IRBlastConfHolder.multiConf = "up-3";
                IRBlastConfHolder.trig = "proj";
                finish();
                break;

            case R.id.imageButton16:
                IRBlastConfHolder.multiConf = "right-3";
                IRBlastConfHolder.trig = "proj";
                finish();
                break;


            case R.id.imageButton21:
                IRBlastConfHolder.multiConf = "left-3";
                IRBlastConfHolder.trig = "proj";
                finish();
                break;


            case R.id.imageButton22:
                IRBlastConfHolder.multiConf = "down-3";
                IRBlastConfHolder.trig = "proj";
                finish();
                break;


            case R.id.imageButton23:
                IRBlastConfHolder.multiConf = "enter-3";
                IRBlastConfHolder.trig = "proj";
                finish();
                break;


            case R.id.imageButton24:
                IRBlastConfHolder.multiConf = "exit-3";
                IRBlastConfHolder.trig = "proj";
                finish();
                break;


            case R.id.imageButton25:
                IRBlastConfHolder.multiConf = "home-3";
                IRBlastConfHolder.trig = "proj";
                finish();
                break;

            case R.id.imageButton28:
                IRBlastConfHolder.multiConf = "source-3";
                IRBlastConfHolder.trig = "proj";
                finish();
                break;

            default:
                break;


        }
    }


}
