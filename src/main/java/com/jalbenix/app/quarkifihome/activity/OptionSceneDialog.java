/*
 * Shows the same two-spinner picker for a scene instead of a single switch. Devices and stored
 * rules are read through the gateway of the SceneConfig passed to setManager, which must be called
 * before the dialog is created. Switch options list every key of every SWITCH device, sensor
 * options list only motion sensors, and sourceLabels maps each label to its 'deviceId.key' id.
 * Stored scene sources are preselected by rebuilding their labels. OK writes the ids of both
 * selections into the SceneConfig.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.model.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Scene Option Dialog to apply rules for the switches
 */
public class OptionSceneDialog extends DialogFragment {

    //Dialog view
    private View contentView;
    //Spinner for the source switch
    private Spinner switchSpinner;
    //Spinner for the source sensor
    private Spinner sensorSpinner;
    //Switch adapters
    private ArrayAdapter<CharSequence> switchAdapter;
    //Sensor adapter
    private ArrayAdapter<CharSequence> sensorAdapter;
    //Label to source map
    private HashMap<String, String> sourceLabels = new HashMap<>();
    //Scene config
    private SceneConfig sceneConfig;

    /**
     * Same order as the switch dialog: inflate, fill both adapters, attach them, then preselect
     * stored scene sources. Here preselection always runs.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Context theme wrapper for dialog
        ContextThemeWrapper newContext = new ContextThemeWrapper(
                getActivity(),
                R.style.mdialogStyle);
        AlertDialog.Builder builder = new AlertDialog.Builder(newContext);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        contentView = inflater.inflate(R.layout.switch_rule_scenes, null);
        View title = inflater.inflate(R.layout.activity_rule_title, null);
        builder.setView(contentView)
                // Add action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Saves both spinner choices at once; nothing here rejects having a switch
                        // and a sensor selected together.
                        saveSources();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Cancel the rule dialog
                        OptionSceneDialog.this.getDialog().cancel();
                    }
                });

        builder.setCustomTitle(title);

        //Initialize spinner
        switchSpinner = contentView.findViewById(R.id.switchallselect_spinner);
        sensorSpinner = contentView.findViewById(R.id.sesnorallselect_spinner);

        // These resource entries seed both lists. The entry containing "Select" is the placeholder
        // and has no sourceLabels mapping.
        String[] options = getResources().getStringArray(R.array.switch_options);
        // A new ArrayList so that ArrayAdapter.add works; the list from Arrays.asList is
        // fixed-size.
        switchAdapter = new ArrayAdapter<>(getActivity(), //Get activity and pass it as context
                R.layout.spinner_item,
                new ArrayList<>(Arrays.asList(options)));
        switchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        loadSwitchOptions();
        switchAdapter.notifyDataSetChanged();
        switchSpinner.setAdapter(switchAdapter);

        sensorAdapter = new ArrayAdapter<>(getActivity(), //Get activity and pass it as context
                R.layout.spinner_item,
                new ArrayList<>(Arrays.asList(options)));
        sensorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //Load sensor and switching options
        loadSensorOptions();
        sensorAdapter.notifyDataSetChanged();
        sensorSpinner.setAdapter(sensorAdapter);

        //Select source switch and sensor
        selectSourceSwitch();
        selectSourceSensor();

        //Set selected as text view
        switchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                //On item selected set that as text view
                TextView text = contentView.findViewById(R.id.selectedswitch);
                // A label containing "Select" clears the summary text; any other label is shown as
                // the chosen switch.
                String item = switchAdapter.getItem(switchSpinner.getSelectedItemPosition()).toString();
                if (item.contains("Select")) {
                    text.setText("");
                } else {
                    text.setText(switchAdapter.getItem(switchSpinner.getSelectedItemPosition()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        //Set selected as text view
        sensorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                //On item selected set that as text view
                TextView text = contentView.findViewById(R.id.selectedsensor);
                // Same placeholder handling for the sensor list.
                String item = sensorAdapter.getItem(sensorSpinner.getSelectedItemPosition()).toString();
                if (item.contains("Select")) {
                    text.setText("");
                } else {
                    text.setText(sensorAdapter.getItem(sensorSpinner.getSelectedItemPosition()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        return builder.create();
    }

    /**
     * Set the Scene Configuration Manager object
     *
     * @param scfg
     */
    public void setManager(SceneConfig scfg) {
        // Must be set before the dialog is created; the sensor loader, both selectors and
        // saveSources all read it.
        this.sceneConfig = scfg;
    }


    /**
     * Collect switch option and set global id type
     *
     * @param d
     * @return
     */
    private List<String> collectSwitchOptions(Device d) {
        // Every key of the device info JSON is listed, since a scene has no switch of its own to
        // exclude. For example, {"s1":"Fan"} on device 'Board1' in 'Hall' with id 'D7' maps
        // 'Hall-Board1-Fan' to 'D7.s1'.
        String deviceInfo = d.getDeviceInfo();
        List<String> sname = new ArrayList<>();
        try {
            JSONObject sdata = new JSONObject(deviceInfo);
            Iterator<String> keys = sdata.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String skey = sdata.getString(key);
                sname.add(skey);
                sourceLabels.put(d.getDeviceLocation() + "-" + d.getName() + "-" + skey,
                        d.getDeviceId() + "." + key);
            }
        } catch (Exception e) {
            // A parse failure is logged, and the names collected so far are returned.
            Log.e("RuleMgr", "FAiled to parse device state");
        }
        return sname;
    }


    /**
     * Load options available for switch from the devices attached
     */
    private void loadSwitchOptions() {
        // With no config or no gateway, the switch list keeps only the resource entries.
        if (this.sceneConfig == null || this.sceneConfig.getGateway() == null) {
            //Nothing to load without a scene config and its gateway
            return;
        }
        Iterator it = sceneConfig.getGateway()
                .getDeviceStorage().getDevices().iterator();
        while (it.hasNext()) {
            Device d = (Device) it.next();
            if (!d.getDeviceType().contains("SWITCH")) {
                continue;
            }
            List<String> skeys = collectSwitchOptions(d);
            Iterator sit = skeys.iterator();
            while (sit.hasNext()) {
                String skey = (String) sit.next();
                switchAdapter.add(d.getDeviceLocation() + "-" + d.getName() + "-" + skey);
            }
        }
    }


    /**
     * Select the items in the spin if applicable
     */
    private void selectSourceSensor() {
        // The rule manager returns the scene's sensor source as 'deviceId.key', or an empty string
        // when none is set.
        String fullyQualifiedId = sceneConfig.getGateway()
                .getRuleManager().getSourceSceneSensor(this.sceneConfig.getSceneId());
        String label = "";
        if (!fullyQualifiedId.equals("")) {
            StringTokenizer tokenizer = new StringTokenizer(fullyQualifiedId, ".");
            String did = tokenizer.nextToken();
            // The key is not needed because motion is the only sensor option, so the token is
            // consumed and dropped.
            tokenizer.nextToken();
            Device device = sceneConfig.getGateway()
                    .getDeviceStorage().getDevice(did);
            try {
                // Only motion sensors can be rebuilt into a label. For any other type the label
                // stays empty and the summary text is cleared.
                if (device.getDeviceType().contains("MOTION")) {
                    label = device.getDeviceLocation() + "-" + device.getName()
                            + "-motion_detection";
                }
                sensorSpinner.setSelection(sensorAdapter.getPosition(label));
            } catch (Exception e) {
                Log.e("switchstup", "failed to load switch" + e.getMessage());
            }
            TextView text = contentView.findViewById(R.id.selectedsensor);
            text.setText(label);
        }
    }

    /**
     * Select the items in the spin if applicable
     */
    private void selectSourceSwitch() {
        // Same 'deviceId.key' lookup for the scene's switch source. The key is then resolved to
        // its display name through the device info JSON to rebuild the spinner label.
        String fullyQualifiedId = sceneConfig.getGateway()
                .getRuleManager().getSourceScene(this.sceneConfig.getSceneId());
        String label = "";
        if (!fullyQualifiedId.equals("")) {
            StringTokenizer tokenizer = new StringTokenizer(fullyQualifiedId, ".");
            String did = tokenizer.nextToken();
            String sid = tokenizer.nextToken();
            Device device = sceneConfig.getGateway()
                    .getDeviceStorage().getDevice(did);
            try {
                JSONObject sdata = new JSONObject(device.getDeviceInfo());
                String sname = sdata.getString(sid);
                label = device.getDeviceLocation() + "-" + device.getName() + "-" + sname;
                switchSpinner.setSelection(switchAdapter.getPosition(label));
            } catch (Exception e) {
                Log.e("switchstup", "failed to load switch" + e.getMessage());
            }
            TextView text = contentView.findViewById(R.id.selectedswitch);
            text.setText(label);
        }
    }

    /**
     * Save the selected sources from the two spinners
     */
    private void saveSources() {
        // Each lookup gives the 'deviceId.key' id, or null for the placeholder or any unmapped
        // entry, and that value is stored as is before the config refreshes its event.
        sceneConfig.setSensorSource(sourceLabels.get(sensorSpinner.getSelectedItem().toString()));
        sceneConfig.setSwitchSource(sourceLabels.get(switchSpinner.getSelectedItem().toString()));
        //Regenerate the last event
        sceneConfig.refreshEvent();
    }

    /**
     * Load options available for sensors, that can override switching
     */
    private void loadSensorOptions() {
        // Only devices whose type contains both "SENSOR" and "MOTION" add an entry, and each one
        // is mapped to 'deviceId.motion'.
        Iterator it = sceneConfig.getGateway().getDeviceStorage()
                .getDevices().iterator();
        while (it.hasNext()) {
            Device d = (Device) it.next();
            if (!d.getDeviceType().contains("SENSOR")) {
                continue;
            }

            if (d.getDeviceType().contains("MOTION")) {
                sensorAdapter.add(d.getDeviceLocation() + "-" + d.getName()
                        + "-motion_detection");
                sourceLabels.put(
                        d.getDeviceLocation() + "-" + d.getName()
                                + "-motion_detection",
                        d.getDeviceId() + ".motion");
            }
            d.getDeviceType().contains("FIRE");

        }

    }

}
