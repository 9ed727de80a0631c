/*
 * Feeds an ExpandableListView that shows one group row per device in the current scene and one
 * child row per switch state of that device. Group positions index groupNames, and each name is
 * both the key into childrenByGroup and a device ID that getGroupView matches against the scene's
 * device list. That list is fetched from SceneLightsManager's scene storage on every call. Group
 * rows pick a layout from the device type, strip indicator icons the type lacks, set the rest from
 * the device's JSON state, and wire a checkbox whose DeviceCheckedListener writes the
 * exclude-scene flag back to the same storage.
 */
package com.jalbenix.app.quarkifihome.ui.controller.roomlight;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.SwitchState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ScenePanelExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Used only to obtain the LayoutInflater service when rows are built.
     */
    private Context context;
    /**
     * Group position n reads index n here; the value must also be a key in childrenByGroup and is
     * matched against device IDs in getGroupView.
     */
    private List<String> groupNames; //header titles
    // child data in format of header title, switch states
    private HashMap<String, List<SwitchState>> childrenByGroup;

    /**
     * Keeps the caller's list and map by reference without copying, so later edits to them are
     * what the adapter reads on its next call.
     */
    public ScenePanelExpandableListAdapter(Context context, List<String> groupList, HashMap<String, List<SwitchState>> deviceToSwitchStatesMap) {
        this.context = context;
        this.groupNames = groupList;
        this.childrenByGroup = deviceToSwitchStatesMap;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Assumes every group name has an entry in the map; the child position indexes that
        // group's SwitchState list directly.
        return this.childrenByGroup.get(this.groupNames.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child and group IDs are just positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        SwitchState switchState = (SwitchState) getChild(groupPosition, childPosition);

        LayoutInflater infalInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused: every call inflates a fresh row, the dimmer snapshot for
        // DIMMER switches and the plain switch snapshot for every other type, and no SwitchState
        // value is written into it.
        if (switchState.getSwitchType() == SwitchState.SwitchType.DIMMER)
            convertView = infalInflater.inflate(R.layout.scene_lighting_panel_dimmer_snapshot, null);
        else {
            convertView = infalInflater.inflate(R.layout.scene_lighting_panel_switch_snapshot, null);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An empty group list returns 0 before the map lookup; otherwise the group's list must be
        // present in the map.
        if (groupNames.size() == 0) {
            return 0;
        } else {
            return this.childrenByGroup.get(this.groupNames.get(groupPosition)).size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupName = (String) getGroup(groupPosition);

        // Fetched from scene storage for the current scene on each group row, so the row shows
        // what storage holds now, not the adapter's own data.
        List<Device> devices = SceneLightsManager.getInstance().getNetworkService().getSceneStorage().getDevices(SceneLightsManager.getInstance().getSceneId());
        Device tmpDevice = null;
        LayoutInflater infalInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated before the null check so a missing device list still returns a plain row, with
        // the title left as the layout provides it.
        convertView = infalInflater.inflate(R.layout.scene_lighting_panel_snapshot, null);
        if (devices == null)
            return convertView;

        // Group names are device IDs; the first device whose ID equals the name wins.
        for (Device d : devices) {
            if (d.getDeviceId().equals(groupName)) {
                tmpDevice = d;
                break;
            }
        }

        // Types containing SWITCHD get the dimmer header layout; an unmatched device falls back to
        // the plain layout.
        if (tmpDevice != null && tmpDevice.getDeviceType().contains("SWITCHD")) {
            convertView = infalInflater.inflate(R.layout.scene_lighting_panel_snapshot_dimmer, null);
        } else {
            convertView = infalInflater.inflate(R.layout.scene_lighting_panel_snapshot, null);
        }
        TextView deviceName = convertView.findViewById(R.id.listTitle);
        if (tmpDevice != null) {
            deviceName.setText(tmpDevice.getName());
        }

        // Without a matched device there is no state to show, so the row returns before the
        // indicator and checkbox code, which both dereference tmpDevice.
        if (tmpDevice == null)
            return convertView;

        try {
            // If the state string is not valid JSON this throws before any indicator is removed,
            // so the catch below logs it and the row keeps all eight icons.
            JSONObject sta = new JSONObject(tmpDevice.getDeviceState());
            Iterator<String> cursor = sta.keys();
            // Indicator slots in display order; index k is slot k+1, and the removal blocks below
            // delete trailing slots by index.
            int[] imageViews = {R.id.sw1val, R.id.sw2val, R.id.sw3val, R.id.sw4val, R.id.sw5val, R.id.sw6val, R.id.sw7val, R.id.sw8val};

            // hide the indicators the device type doesn't have
            if (tmpDevice.getDeviceType().contains("SWITCH1") || tmpDevice.getDeviceType().contains("SWITCHD"))
                if (!tmpDevice.getDeviceType().contains("SWITCH10")) {
                    // Because SWITCH10 also contains SWITCH1, the inner check keeps all eight
                    // slots for it, while other SWITCH1 and SWITCHD types keep only slot 0.
                    for (int j = 1; j < imageViews.length; j++) {
                        ImageView img1 = convertView.findViewById(imageViews[j]);
                        // The null check lets several matching blocks run on the same row: a view
                        // already removed by an earlier block is simply not found again.
                        if (img1 != null) {
                            LinearLayout parentLayout = (LinearLayout) img1.getParent();
                            parentLayout.removeView(img1);
                        }
                    }
                }
            // These checks are independent substring tests, so a type string matching several of
            // them gets the largest removal. SWITCH5 and SWITCH6 keep slots 0 to 4.
            if (tmpDevice.getDeviceType().contains("SWITCH6") || tmpDevice.getDeviceType().contains("SWITCH5")) {
                for (int j = 5; j < imageViews.length; j++) {
                    ImageView img1 = convertView.findViewById(imageViews[j]);
                    if (img1 != null) {
                        LinearLayout parentLayout = (LinearLayout) img1.getParent();
                        parentLayout.removeView(img1);
                    }
                }
            }
            // SWITCH4 keeps slots 0 to 3.
            if (tmpDevice.getDeviceType().contains("SWITCH4")) {
                for (int j = 4; j < imageViews.length; j++) {
                    ImageView img1 = convertView.findViewById(imageViews[j]);
                    if (img1 != null) {
                        LinearLayout parentLayout = (LinearLayout) img1.getParent();
                        parentLayout.removeView(img1);
                    }
                }
            }

            // Two-channel, CT and curtain types keep slots 0 and 1.
            if (tmpDevice.getDeviceType().contains("SWITCH2") || tmpDevice.getDeviceType().contains("SWITCHCT") || tmpDevice.getDeviceType().contains("SWITCHCURTAIN")) {
                for (int j = 2; j < imageViews.length; j++) {
                    ImageView img1 = convertView.findViewById(imageViews[j]);
                    if (img1 != null) {
                        LinearLayout parentLayout = (LinearLayout) img1.getParent();
                        parentLayout.removeView(img1);
                    }
                }
            }

            // From here one branch is chosen in order, so a type containing SWITCH4 or SWITCH5
            // never reaches the SWITCH7 or SWITCHD branches. switch_1 to switch_5 map to slots 0
            // to 4; for SWITCH4 slot 4 was removed, so switch_5 finds no view and is skipped.
            if (tmpDevice.getDeviceType().contains("SWITCH5") || tmpDevice.getDeviceType().contains("SWITCH4")) {
                while (cursor.hasNext()) {
                    String c = cursor.next();
                    ImageView im = null;
                    switch (c) {
                        case "switch_1":
                            im = convertView.findViewById(imageViews[0]);
                            break;
                        case "switch_2":
                            im = convertView.findViewById(imageViews[1]);
                            break;
                        case "switch_3":
                            im = convertView.findViewById(imageViews[2]);
                            break;
                        case "switch_4":
                            im = convertView.findViewById(imageViews[3]);
                            break;
                        case "switch_5":
                            im = convertView.findViewById(imageViews[4]);
                            break;
                    }

                    // Keys with no slot, or whose slot view was removed, are skipped.
                    if (im == null)
                        continue;

                    // The value is compared as text, so both the number 0 and the string "0" show
                    // the off icon and any other value shows on; for example
                    // {"switch_1":0,"switch_2":"1"} gives slot 0 off and slot 1 on.
                    if (String.valueOf(sta.get(c)).equals("0")) {
                        im.setImageResource(R.drawable.sw_sum_off);
                    } else {
                        im.setImageResource(R.drawable.sw_sum_on);
                    }
                }
            } else if (tmpDevice.getDeviceType().contains("SWITCH7")) {
                // For SWITCH7, switch_7 is shown in slot 4, switch_5 and switch_6 in slots 5 and
                // 6, and dimmer_1 in the last slot.
                cursor = sta.keys();
                while (cursor.hasNext()) {
                    String c = cursor.next();
                    ImageView im = null;
                    switch (c) {
                        case "switch_1":
                            im = convertView.findViewById(imageViews[0]);
                            break;
                        case "switch_2":
                            im = convertView.findViewById(imageViews[1]);
                            break;
                        case "switch_3":
                            im = convertView.findViewById(imageViews[2]);
                            break;
                        case "switch_4":
                            im = convertView.findViewById(imageViews[3]);
                            break;
                        case "dimmer_1":
                            im = convertView.findViewById(imageViews[7]);
                            break;
                        case "switch_5":
                            im = convertView.findViewById(imageViews[5]);
                            break;
                        case "switch_6":
                            im = convertView.findViewById(imageViews[6]);
                            break;
                        case "switch_7":
                            im = convertView.findViewById(imageViews[4]);
                            break;
                    }

                    if (im == null)
                        continue;

                    if (String.valueOf(sta.get(c)).equals("0")) {
                        im.setImageResource(R.drawable.sw_sum_off);
                    } else {
                        im.setImageResource(R.drawable.sw_sum_on);
                    }
                }
            } else if (tmpDevice.getDeviceType().contains("SWITCHD")) {
                while (cursor.hasNext()) {
                    String c = cursor.next();
                    ImageView im = null;
                    switch (c) {
                        // Only dimmer_1 is shown, in the single slot left for SWITCHD types.
                        case "dimmer_1":
                            im = convertView.findViewById(imageViews[0]);
                            break;
                    }

                    if (im == null)
                        continue;

                    // Levels 0 and 1 both show the off icon, 2 to 6 step through the five dim
                    // icons, and any other value leaves the layout's icon as it is.
                    if (String.valueOf(sta.get(c)).equals("0")) {
                        im.setImageResource(R.drawable.sw_dim_off);
                    } else if (String.valueOf(sta.get(c)).equals("1")) {
                        im.setImageResource(R.drawable.sw_dim_off);
                    } else if (String.valueOf(sta.get(c)).equals("2")) {
                        im.setImageResource(R.drawable.sw_dim_one);
                    } else if (String.valueOf(sta.get(c)).equals("3")) {
                        im.setImageResource(R.drawable.sw_dim_two);
                    } else if (String.valueOf(sta.get(c)).equals("4")) {
                        im.setImageResource(R.drawable.sw_dim_three);
                    } else if (String.valueOf(sta.get(c)).equals("5")) {
                        im.setImageResource(R.drawable.sw_dim_four);
                    } else if (String.valueOf(sta.get(c)).equals("6")) {
                        im.setImageResource(R.drawable.sw_dim_five);
                    }

                }
            } else {
                // In this default mapping dimmer_1 and switch_7 share slot 4, and switch_8 and
                // dimmer_2 share slot 7, so when both keys of a pair are present the one iterated
                // last sets the icon.
                while (cursor.hasNext()) {
                    String c = cursor.next();
                    ImageView im = null;
                    switch (c) {
                        case "switch_1":
                            im = convertView.findViewById(imageViews[0]);
                            break;
                        case "switch_2":
                            im = convertView.findViewById(imageViews[1]);
                            break;
                        case "switch_3":
                            im = convertView.findViewById(imageViews[2]);
                            break;
                        case "switch_4":
                            im = convertView.findViewById(imageViews[3]);
                            break;
                        case "dimmer_1":
                            im = convertView.findViewById(imageViews[4]);
                            break;
                        case "switch_7":
                            im = convertView.findViewById(imageViews[4]);
                            break;
                        case "switch_5":
                            im = convertView.findViewById(imageViews[5]);
                            break;
                        case "switch_6":
                            im = convertView.findViewById(imageViews[6]);
                            break;
                        case "switch_8":
                            im = convertView.findViewById(imageViews[7]);
                            break;
                        case "dimmer_2":
                            im = convertView.findViewById(imageViews[7]);
                            break;
                    }

                    if (im == null)
                        continue;

                    if (String.valueOf(sta.get(c)).equals("0")) {
                        im.setImageResource(R.drawable.sw_sum_off);
                    } else {
                        im.setImageResource(R.drawable.sw_sum_on);
                    }
                }

            }

        } catch (Exception e) {
            // Any failure while parsing or setting icons is logged, and the row is still returned
            // with whatever icons were set so far.
            Log.e("snapprep", "errro is snap prep" + e.getMessage());
        }

        AppCompatCheckBox enableDisableBox= convertView.findViewById(R.id.deviceEnable);
        // The listener is cleared first so that setting the box below does not write back to
        // storage.
        enableDisableBox.setOnCheckedChangeListener(null);
        // Only an excluded device unchecks the box; otherwise it keeps the state of the freshly
        // inflated layout.
        if(tmpDevice.isExcludeScene()){
            enableDisableBox.setChecked(false);
        }
        // Attached after the state is set, so only user toggles reach storage.
        enableDisableBox.setOnCheckedChangeListener(new DeviceCheckedListener(tmpDevice));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds the device of one group row and, on each toggle, updates that device's exclude-scene
     * flag in scene storage.
     */
    private class DeviceCheckedListener implements CompoundButton.OnCheckedChangeListener{

        Device device;

        public DeviceCheckedListener(Device device){
            this.device=device;
        }
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            //enabled is false then exclude scene is true
            List<Device> devices = SceneLightsManager.getInstance().getNetworkService().getSceneStorage().getDevices(SceneLightsManager.getInstance().getSceneId());
            // Re-reads the stored list and updates every entry with the same ID rather than the
            // held object, then writes the whole list back for the current scene.
            for(Device tempDevice: devices){
                if(tempDevice.getDeviceId().equals(device.getDeviceId()))
                    tempDevice.setExcludeScene(!isChecked);
            }
            SceneLightsManager.getInstance().getNetworkService().getSceneStorage().setDevices(SceneLightsManager.getInstance().getSceneId(), devices);
        }
    }
}
