/*
 * Builds a dialog that lets the user pick one source switch or one source sensor for a given
 * switch, then sends that choice to the device as a rule. Loaders scan the device storage reached
 * through RoomLightsManager and add a 'location-name-item' label for each option to two spinner
 * adapters. For each label they record the 'deviceId.key' id in labelToSource and the device type
 * in sourceToType. If a rule already exists, its label is rebuilt and preselected. On OK, addRules
 * resolves the selection and runs a RuleSetJob on a thread pool; when the job reports done, the
 * switch's action rules are replaced with follow rules and the SwitchView is marked as following.
 * setDeviceId must be called before the dialog is created, because the loaders and selectors read
 * deviceId and switchId.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.network.controller.RuleJobFinisher;
import com.jalbenix.app.quarkifihome.service.network.job.RuleSetJob;
import com.jalbenix.app.quarkifihome.ui.controller.roomlight.RoomLightsManager;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.SwitchState;
import com.jalbenix.app.quarkifihome.ui.view.roomlight.SwitchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Option Dialog to apply rules for the switches
 */
public class OptionDialog extends DialogFragment {

    //Dialog view
    private View contentView;
    //Switch View
    private SwitchView switchView;
    //Spinner for the source switch
    private Spinner switchSpinner;
    //Spinner for the source sensor
    private Spinner sensorSpinner;
    //Switch adapters
    private ArrayAdapter<CharSequence> switchAdapter;
    //Sensor adapter
    private ArrayAdapter<CharSequence> sensorAdapter;
    //Device id of the current switch
    private String deviceId;
    //Source of the switch
    private String switchId;
    //Label to source map
    private HashMap<String, String> labelToSource = new HashMap<>();
    //Source to device type map
    private HashMap<String, String> sourceToType = new HashMap<>();

    /**
     * Builds the view in a fixed order: inflate, fill both adapters, attach them, then preselect
     * existing sources. Preselection must come last because it looks up positions by label in the
     * filled adapters.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Context theme wrapper for dialog
        ContextThemeWrapper newContext = new ContextThemeWrapper(getActivity(), R.style.mdialogStyle);
        AlertDialog.Builder builder = new AlertDialog.Builder(newContext);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        contentView = inflater.inflate(R.layout.switch_rule, null);
        View title = inflater.inflate(R.layout.activity_rule_title, null);
        builder.setView(contentView)
                // Add action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes false, so the job replaces rules for this one switch only; the
                        // all-keys branch in addRules is never reached from this button.
                        addRules(false); //Add rules and dismiss

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Cancel the rule dialog
                        OptionDialog.this.getDialog().cancel();
                    }
                });

        builder.setCustomTitle(title);

        //Initialize spinner
        switchSpinner = contentView.findViewById(R.id.switchallselect_spinner);
        sensorSpinner = contentView.findViewById(R.id.sesnorallselect_spinner);

        // These resource entries seed both lists ahead of the device options. An entry containing
        // "Select" is treated as the empty choice by the listeners below and has no labelToSource
        // mapping.
        String[] options = getResources().getStringArray(R.array.switch_options);
        // Wrapped in a new ArrayList because the list from Arrays.asList is fixed-size, and
        // ArrayAdapter.add would throw UnsupportedOperationException on it.
        switchAdapter = new ArrayAdapter<>(getActivity(), //Get activity and pass it as context
                R.layout.spinner_item,
                new ArrayList<>(Arrays.asList(options)));
        switchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        loadSwitchOptions();
        switchAdapter.notifyDataSetChanged();
        switchSpinner.setAdapter(switchAdapter);

        // A separate list copy, so sensor entries never appear in the switch spinner.
        sensorAdapter = new ArrayAdapter<>(getActivity(), //Get activity and pass it as context
                R.layout.spinner_item,
                new ArrayList<>(Arrays.asList(options)));
        sensorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //Load sensor and switching options
        loadSensorOptions();
        sensorAdapter.notifyDataSetChanged();
        sensorSpinner.setAdapter(sensorAdapter);

        //Select source switch and sensor
        if (switchId != null) {
            // Reached only when setDeviceId supplied a switch id. Each selector asks the rule
            // manager for a stored source and, if one exists, selects its label and fills the
            // summary text.
            selectSourceSwitch();
            selectSourceSensor();
        }

        //Set selected as text view
        switchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                //On item selected set that as text view
                TextView text = contentView.findViewById(R.id.selectedswitch);
                // The chosen entry is read back from the adapter. A label containing "Select" is
                // the placeholder and clears the summary text; any other label is shown as the
                // choice.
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
                // Same placeholder handling as the switch list, writing into the sensor summary
                // text.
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
     * Set the device Id of the rule
     *
     * @param switchState
     * @param view
     */
    public void setDeviceId(SwitchState switchState, SwitchView view) {
        // deviceId and switchId are read by the loaders, the selectors and addRules; view is the
        // SwitchView that applyFollowRules later marks as following.
        deviceId = switchState.getDeviceId();
        switchId = switchState.getSwitchId();
        switchView = view;
    }

    /**
     * Select the items in the spin if applicable
     */
    private void selectSourceSwitch() {
        // The rule manager returns an id of the form 'deviceId.key', or an empty string when no
        // switch source is set. For example, 'D7.s1' splits on '.' into did 'D7' and sid 's1'.
        String fullyQualifiedId = RoomLightsManager.getInstance().getNetworkService()
                .getRuleManager().getSourceSwitch(deviceId, switchId);
        String label = "";
        if (!fullyQualifiedId.equals("")) {

            StringTokenizer tokenizer = new StringTokenizer(fullyQualifiedId, ".");
            String did = tokenizer.nextToken();
            String sid = tokenizer.nextToken();
            Device device = RoomLightsManager.getInstance().getNetworkService()
                    .getDeviceStorage().getDevice(did);
            try {
                // The device info JSON maps each key to its display name. With {"s1":"Fan"} on
                // device 'Board1' in location 'Hall', the label is 'Hall-Board1-Fan', the same
                // text loadSwitchOptions added, so getPosition can find it.
                JSONObject sdata = new JSONObject(device.getDeviceInfo());
                String sname = sdata.getString(sid);
                label = device.getDeviceLocation() + "-" + device.getName() + "-" + sname;
                switchSpinner.setSelection(switchAdapter.getPosition(label));
            } catch (Exception e) {
                // Any failure here, such as a missing key or unparsable info, is only logged. The
                // label then stays empty and the summary text below is cleared.
                Log.e("switchstup", "failed to load switch" + e.getMessage());
            }
            TextView text = contentView.findViewById(R.id.selectedswitch);
            text.setText(label);
        }
    }

    /**
     * Load options available for switch from the devices attached
     */
    private void loadSwitchOptions() {
        // Only devices whose type contains "SWITCH" contribute, with one entry per display name.
        // collectSwitchOptions fills both maps as a side effect.
        Iterator it = RoomLightsManager.getInstance().getNetworkService()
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
     * Apply follow rules
     *
     * @param didaddress
     */
    private void applyFollowRules(String didaddress) {
        // Each call looks up the id behind the current spinner text. labelToSource returns null
        // for the placeholder or any unmapped entry, and that value is passed on as is. didaddress
        // is the key of the switch that receives the rule.
        RoomLightsManager.getInstance().getNetworkService()
                .getRuleManager().addSwitchFollowRule(deviceId, didaddress,
                labelToSource.get(switchSpinner.getSelectedItem().toString()));
        RoomLightsManager.getInstance().getNetworkService()
                .getRuleManager().addSensorFollowRule(deviceId, didaddress,
                labelToSource.get(sensorSpinner.getSelectedItem().toString()));
        //Set to follow
        switchView.setFollow();
    }

    /**
     * Collect switch option and set global id type
     *
     * @param d
     * @return
     */
    private List<String> collectSwitchOptions(Device d) {
        // Walks every key of the device info JSON and skips only the key that is this dialog's own
        // switch on its own device, so a switch is never offered as its own source. A key equal to
        // switchId on a different device is still listed.
        String deviceInfo = d.getDeviceInfo();
        List<String> sname = new ArrayList<>();
        try {
            JSONObject sdata = new JSONObject(deviceInfo);
            Iterator<String> keys = sdata.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals(switchId) || !d.getDeviceId().equals(deviceId)) {
                    String skey = sdata.getString(key);
                    sname.add(skey);
                    // If two keys give the same label, the later key overwrites the earlier
                    // mapping, so both entries resolve to the last key.
                    labelToSource.put(d.getDeviceLocation() + "-" + d.getName() + "-" + skey,
                            d.getDeviceId() + "." + key);
                    sourceToType.put(d.getDeviceId() + "." + key,
                            d.getDeviceType());
                }
            }
        } catch (Exception e) {
            // On a parse error the names gathered so far are still returned.
            Log.e("RuleMgr", "FAiled to parse device state");
        }
        return sname;
    }

    /**
     * Apply remove rule action method for single item
     *
     * @param skey
     */
    private void removeActionRules(String skey) {
        // Drops the rules the rule manager holds for key skey of this device, so that the follow
        // rules added next are the only ones for that key.
        RoomLightsManager.getInstance().getNetworkService().getRuleManager()
                .removeSpecificActionRules(deviceId, skey);
    }

    /**
     * Select the items in the spin if applicable
     */
    private void selectSourceSensor() {
        // Same 'deviceId.key' lookup as for switches, this time for a stored sensor source; an
        // empty string means none is set.
        String fullyQualifiedId = RoomLightsManager.getInstance().getNetworkService()
                .getRuleManager().getSourceSensor(deviceId, switchId);
        String label = "";
        if (!fullyQualifiedId.equals("")) {

            StringTokenizer tokenizer = new StringTokenizer(fullyQualifiedId, ".");
            String did = tokenizer.nextToken();
            String sid = tokenizer.nextToken();
            Device device = RoomLightsManager.getInstance().getNetworkService()
                    .getDeviceStorage().getDevice(did);
            try {
                // Rebuilds the exact suffix loadSensorOptions used for this device type so that
                // getPosition can find the entry. The checks run in order, so a later matching
                // type overwrites a label set earlier.
                if (device.getDeviceType().contains("GAS")) {
                    // A dimmer whose stored key is 'temperature' maps to the temperature option;
                    // every other GAS source maps to the smoke or gas alarm option.
                    if (this.switchId.contains("dimmer") && sid.equals("temperature")) {
                        label = device.getDeviceLocation() + "-" + device.getName()
                                + "-follow_temp(28-34-Deg-C)";
                    } else {
                        label = device.getDeviceLocation() + "-" + device.getName()
                                + "-smoke_or_gas_alarm";
                    }
                }
                if (device.getDeviceType().contains("MOTION") && !this.switchId.contains("dimmer")) {
                    label = device.getDeviceLocation() + "-" + device.getName()
                            + "-motion_detection";
                }
                // The fire label is built only when the stored key is 'fire'.
                if (device.getDeviceType().contains("TFSENSOR") && sid.equals("fire")) {
                    label = device.getDeviceLocation() + "-" + device.getName()
                            + "-fire_alarm";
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
     * list down the device keys
     *
     * @param deviceId
     * @return
     */
    private List<String> listDeviceKeys(String deviceId) {
        // Keys come from the device state JSON, not from the info JSON used for labels. If parsing
        // fails, an empty list is returned after logging.
        String deviceState = RoomLightsManager.getInstance().getNetworkService().
                getDeviceStorage().getDevice(deviceId).getDeviceState();
        List<String> keys = new ArrayList<>();
        try {
            JSONObject sdata = new JSONObject(deviceState);
            Iterator<String> jkeys = sdata.keys();
            while (jkeys.hasNext()) {
                String skey = jkeys.next();
                keys.add(skey);
            }
        } catch (Exception e) {
            Log.e("RuleMgr", "FAiled to parse device state");
        }
        return keys;
    }

    /**
     * Load options available for sensors, that can override switching
     */
    private void loadSensorOptions() {
        // Only devices whose type contains "SENSOR" are considered, and the type substrings then
        // decide which options are added. One device can match several blocks and add several
        // entries.
        Iterator it = RoomLightsManager.getInstance().getNetworkService().getDeviceStorage()
                .getDevices().iterator();
        while (it.hasNext()) {
            Device d = (Device) it.next();
            if (d.getDeviceType().contains("SENSOR")) {
                if (d.getDeviceType().contains("GAS")) {
                    // A dimmer gets a temperature option mapped to 'deviceId.temperature'; any
                    // other switch gets a smoke or gas alarm option mapped to 'deviceId.gas'.
                    if (this.switchId.contains("dimmer")) {
                        sensorAdapter.add(d.getDeviceLocation() + "-" + d.getName()
                                + "-follow_temp(28-34-Deg-C)");
                        labelToSource.put(
                                d.getDeviceLocation() + "-" + d.getName()
                                        + "-follow_temp(28-34-Deg-C)",
                                d.getDeviceId() + ".temperature");
                        sourceToType.put(d.getDeviceId() + ".temperature",
                                d.getDeviceType());
                    } else {
                        sensorAdapter.add(d.getDeviceLocation() + "-" + d.getName()
                                + "-smoke_or_gas_alarm");
                        labelToSource.put(
                                d.getDeviceLocation() + "-" + d.getName()
                                        + "-smoke_or_gas_alarm",
                                d.getDeviceId() + ".gas");
                        sourceToType.put(d.getDeviceId() + ".gas",
                                d.getDeviceType());
                    }
                }
                // Motion is offered only to switches that are not dimmers, mapped to
                // 'deviceId.motion'.
                if (d.getDeviceType().contains("MOTION") && !this.switchId.contains("dimmer")) {
                    sensorAdapter.add(d.getDeviceLocation() + "-" + d.getName()
                            + "-motion_detection");
                    labelToSource.put(
                            d.getDeviceLocation() + "-" + d.getName()
                                    + "-motion_detection",
                            d.getDeviceId() + ".motion");
                    sourceToType.put(d.getDeviceId() + ".motion",
                            d.getDeviceType());
                }
                // TFSENSOR devices add a fire alarm option mapped to 'deviceId.fire', whatever the
                // switch type.
                if (d.getDeviceType().contains("TFSENSOR")) {
                    sensorAdapter.add(d.getDeviceLocation() + "-" + d.getName()
                            + "-fire_alarm");
                    labelToSource.put(
                            d.getDeviceLocation() + "-" + d.getName()
                                    + "-fire_alarm",
                            d.getDeviceId() + ".fire");
                    sourceToType.put(d.getDeviceId() + ".fire",
                            d.getDeviceType());
                }
            }
        }

    }

    /**
     * Add rules
     *
     * @param removePrevRules
     */
    private void addRules(boolean removePrevRules) {
        //Assign  activity
        Activity activity = getActivity();
        //Initial Toast
        Toast.makeText(activity, "Adding Rules!!!!!", Toast.LENGTH_SHORT).show();

        //Both a switch and a sensor source selected
        if (labelToSource.get(switchSpinner.getSelectedItem().toString()) != null
                && labelToSource.get(sensorSpinner.getSelectedItem().toString()) != null) {
            // Reached when both spinners hold a mapped entry. A rule takes only one source, so the
            // user sees the rule_device message and the method returns before any job runs.
            ContextThemeWrapper newContext = new ContextThemeWrapper(getActivity(),
                    R.style.mdialogStyle);
            AlertDialog.Builder builder = new AlertDialog.Builder(newContext);
            builder.setMessage(R.string.rule_device)
                    .setTitle(R.string.rule_text);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            // Create and show the AlertDialog
            builder.create().show();
            return;
        }


        RoomLightsManager.getInstance().getNetworkService()
                .getDeviceStorage().getDevice(this.deviceId);
        // After the check above, at most one branch applies. The source is the device type, a dash
        // and the id; for example, type 'SWITCH' with 'D7.s1' gives 'SWITCH-D7.s1'. A sensor
        // choice also sets source_motions, and with neither chosen the source stays empty and the
        // job still runs.
        String source = "";
        boolean source_motions = false;
        if (labelToSource.get(switchSpinner.getSelectedItem().toString()) != null) {
            String _source = labelToSource.get(switchSpinner.getSelectedItem().toString());
            source = sourceToType.get(_source) + "-" + _source;
        } else if (labelToSource.get(sensorSpinner.getSelectedItem().toString()) != null) {
            String _source = labelToSource.get(sensorSpinner.getSelectedItem().toString());
            source = sourceToType.get(_source) + "-" + _source;
            source_motions = true;
        }
        //Progress dialog before rule apply
        ProgressDialog postProcessDialog = new ProgressDialog(getActivity());
        postProcessDialog.setMessage("Setting rule to device..");
        postProcessDialog.show();

        // A switch that is not a dimmer sends "1"; a dimmer sends the SwitchView's current dimmer
        // value as a decimal string.
        String dimmer = "1";
        if (this.switchId.contains("dimmer")) {
            dimmer = Integer.toString(switchView.getDimmerValue());
        }

        // The finisher's done callback runs the rule-manager updates. removePrevRules chooses
        // between updating every key of the device except this switch and updating this switch
        // alone.
        RuleSetJob job = new RuleSetJob(this.deviceId, this.switchId, source,
                removePrevRules, source_motions, "", dimmer, new RuleJobFinisher() {
            @Override
            public void done() {

                // For each state key other than switchId, drops that key's action rules and adds
                // follow rules from the same selected sources.
                if (removePrevRules) { //Remove action rules and apply it for all the switches
                    List<String> skeys = OptionDialog.this.listDeviceKeys(deviceId);
                    Iterator<String> it = skeys.iterator();
                    while (it.hasNext()) {
                        String skey = it.next();
                        if (skey.equals(switchId)) {
                            continue;
                        }
                        OptionDialog.this.removeActionRules(skey);
                        OptionDialog.this.applyFollowRules(skey);
                    }
                } else { //Apply to only one key
                    // Action rules are removed before follow rules are added, so only the new
                    // follow rules remain for this switch.
                    OptionDialog.this.removeActionRules(switchId);
                    OptionDialog.this.applyFollowRules(switchId);
                }
                postProcessDialog.dismiss();
                Toast.makeText(activity, "Rules Added", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void fail() {
                postProcessDialog.dismiss();
                Toast.makeText(activity, "Failed to add rules!!!", Toast.LENGTH_SHORT).show();
            }
        });
        // Runs on the shared thread pool instead of the serial default executor, so it does not
        // queue behind other AsyncTasks.
        job.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
