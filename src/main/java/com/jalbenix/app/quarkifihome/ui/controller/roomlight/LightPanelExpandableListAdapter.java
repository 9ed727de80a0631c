/*
 * Builds the rows of an expandable list of lighting devices, where each group is a device and each
 * child is one of its SwitchState entries. getGroupView picks a layout by device type and parses
 * the device's JSON state. It then removes indicator slots beyond the device's switch count and
 * sets each remaining slot's image from the state. getChildView inflates one control row per
 * switch. Every indicator and control view is registered with the RoomLightsManager singleton
 * under a "deviceId.key" name (the connection dot under the bare device id), so updates made
 * elsewhere can reach the views currently on screen.
 */
package com.jalbenix.app.quarkifihome.ui.controller.roomlight;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.SwitchState;
import com.jalbenix.app.quarkifihome.ui.view.roomlight.SwitchView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class LightPanelExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Children keyed by group name; getChild and getChildrenCount expect an entry here for every
     * name in groupNames, since the lookup result is used without a check.
     */
    private HashMap<String, List<SwitchState>> childrenByGroup ;
    /**
     * Group order for the list; each entry doubles as a device id, because getGroupView looks
     * devices up by it.
     */
    private List<String> groupNames;
    private Context context;

    public LightPanelExpandableListAdapter(Context context, List<String> groupNames, HashMap<String, List<SwitchState>> childrenByGroup) {
        this.context = context;
        this.groupNames = groupNames;
        this.childrenByGroup = childrenByGroup;
    }

    /**
     * Resolves the group name first, then indexes that group's child list, so both positions must
     * be in range.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childrenByGroup.get(groupNames.get(groupPosition)).get(childPosition);
    }

    /**
     * Ids are just positions, which matches hasStableIds returning false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Always inflates a new view and ignores convertView, so each call creates a fresh SwitchView
     * and re-registers it under the same name, replacing the earlier one.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final SwitchState switchState = (SwitchState) getChild(groupPosition, childPosition);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String deviceID= switchState.getDeviceId();
        // The child's device is read from StorageHandler's device storage, not from the network
        // service storage that getGroupView uses; the code assumes a device exists for every
        // child's device id.
        Device device = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceID);
        // The device type is checked before the switch's own type, so on a "SWITCHYL" device even
        // a DIMMER switch gets the SWITCHYL row layout.
        if(device.getDeviceType().equals("SWITCHYL")){
            convertView = layoutInflater.inflate(R.layout.room_lighting_panel_switchyl_snapshot, null);

        } else if(switchState.getSwitchType()== SwitchState.SwitchType.DIMMER){
            convertView = layoutInflater.inflate(R.layout.room_lighting_panel_dimmer_snapshot, null);
        } else {
            convertView = layoutInflater.inflate(R.layout.room_lighting_panel_switch_snapshot, null);
        }
        // SwitchView binds the state to the inflated row; registering it under "deviceId.switchId"
        // is how RoomLightsManager finds the row later.
        SwitchView switchView = new SwitchView(switchState, convertView);
        RoomLightsManager.getInstance().addSwitchView(switchState.getDeviceId() + "." + switchState.getSwitchId(), switchView);
        return convertView;
    }

    /**
     * With no groups it answers 0 without touching the map; otherwise the group's list must be
     * present in childrenByGroup.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if(groupNames.size() ==0) {
            return 0 ;
        }
        return childrenByGroup.get(groupNames.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    /**
     * Builds a device's summary row with a title, a connection dot and up to eight state
     * indicators. Like child rows, it is inflated fresh on each call and re-registers its views.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String listTitle = (String) getGroup(groupPosition);
        // The group title is used as a device id. An id unknown to the storage yields null, which
        // is handled below.
        Device device = RoomLightsManager.getInstance().getNetworkService().getDeviceStorage().getDevice(listTitle);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The checks run in order: any type containing "SWITCHD" takes the dimmer layout before
        // the exact "SWITCHYL" match is tried; all other types, and unknown devices, take the
        // generic layout.
        if(device != null && device.getDeviceType().contains("SWITCHD")) {
            convertView = layoutInflater.inflate(R.layout.room_lighting_panel_snapshot_dimmer, null);
        } else if(device != null && device.getDeviceType().equals("SWITCHYL")) {
            convertView = layoutInflater.inflate(R.layout.room_lighting_panel_snapshot_switchyl, null);
        } else {
            convertView = layoutInflater.inflate(R.layout.room_lighting_panel_snapshot_test, null);
        }

        // An unknown device gets the bare layout, with no title, indicators or connection dot set
        // and nothing registered.
        if(device == null){
            return convertView;
        }

        try {       //try block for snapshot preparation exception handling

            // The device state must be a JSON object whose keys name switches such as "switch_1"
            // or "dimmer_1". The key iterator below drives which slots get an image.
            JSONObject deviceFBState = new JSONObject(device.getDeviceState());
            Iterator<String> switches = deviceFBState.keys();

            // The eight indicator slots in layout order; the index into this array is the slot
            // number used by every key-to-slot mapping below.
            int[] imgs = new int[]{R.id.sw1val, R.id.sw2val, R.id.sw3val, R.id.sw4val, R.id.sw5val, R.id.sw6val, R.id.sw7val, R.id.sw8val} ;

            int switches_count;

            // Types are matched by substring, so "SWITCH10" is excluded explicitly because it also
            // contains "SWITCH1". A match keeps only slot 0.
            if((device.getDeviceType().contains("SWITCHMP") || device.getDeviceType().contains("SWITCH1") || device.getDeviceType().contains("SWITCHD")) && !device.getDeviceType().contains("SWITCH10")){

                switches_count=1;

                // Removes each surplus slot from its parent LinearLayout. The null check skips
                // slots the layout lacks or that an earlier pass already removed.
                for(int i=switches_count; i < imgs.length; i++){
                    ImageView inv = convertView.findViewById(imgs[i]);
                    if(inv != null) {
                        LinearLayout container = (LinearLayout) inv.getParent();
                        container.removeView(inv);
                    }
                }
            }

            // Two-slot types keep slots 0 and 1. For example, "SWITCH2" removes slots 2 to 7, so a
            // "switch_3" key later maps to a missing view and is skipped.
            if(device.getDeviceType().contains("SWITCH2") || device.getDeviceType().contains("SWITCHCT") || device.getDeviceType().contains("SWITCHCURTAIN")){

                switches_count=2;

                for(int i=switches_count; i < imgs.length; i++){
                    ImageView inv = convertView.findViewById(imgs[i]);
                    if(inv != null) {
                        LinearLayout container = (LinearLayout) inv.getParent();
                        container.removeView(inv);
                    }
                }
            }
            // Both "SWITCH6" and "SWITCH5" keep five slots (0 to 4).
            if(device.getDeviceType().contains("SWITCH6") || device.getDeviceType().contains("SWITCH5")){

                switches_count=5;

                for(int i=switches_count; i < imgs.length; i++){
                    ImageView inv = convertView.findViewById(imgs[i]);
                    if(inv != null) {
                        LinearLayout container = (LinearLayout) inv.getParent();
                        container.removeView(inv);
                    }
                }
            }
            // "SWITCH4" keeps slots 0 to 3. Trimming passes are independent, so a type matching
            // several patterns ends with the smallest count among them.
            if(device.getDeviceType().contains("SWITCH4")){


                switches_count=4;

                for(int i=switches_count; i < imgs.length; i++){
                    ImageView inv = convertView.findViewById(imgs[i]);
                    if(inv != null) {
                        LinearLayout container = (LinearLayout) inv.getParent();
                        container.removeView(inv);
                    }
                }
            }


            // Five- and four-switch types map "switch_1" to "switch_5" straight onto slots 0 to 4.
            // On a "SWITCH4" device slot 4 was removed above, so "switch_5" finds null and is
            // ignored.
            if(device.getDeviceType().contains("SWITCH5") || device.getDeviceType().contains("SWITCH4")){
                ImageView switch_val=null;
                while(switches.hasNext()){

                    String key = switches.next();
                    switch (key){
                        case "switch_1" : switch_val = convertView.findViewById(imgs[0]);
                            if(switch_val != null) {
                                RoomLightsManager.getInstance().setSnapView(device.getDeviceId() + "." + key, switch_val);
                                // A value whose string form is "0" shows the off image; any other
                                // value, including "1" or a non-numeric one, shows the on image.
                                if(String.valueOf(deviceFBState.get(key)).equals("0")){
                                    switch_val.setImageResource(R.drawable.sw_sum_off);
                                }
                                else{
                                    switch_val.setImageResource(R.drawable.sw_sum_on);
                                }
                            }
                            break;
                        case "switch_2" : switch_val = convertView.findViewById(imgs[1]);
                            if(switch_val != null) {
                                RoomLightsManager.getInstance().setSnapView(device.getDeviceId() + "." + key, switch_val);
                                if(String.valueOf(deviceFBState.get(key)).equals("0")){
                                    switch_val.setImageResource(R.drawable.sw_sum_off);
                                }
                                else{
                                    switch_val.setImageResource(R.drawable.sw_sum_on);
                                }
                            }
                            break;
                        case "switch_3" : switch_val = convertView.findViewById(imgs[2]);
                            if(switch_val != null) {
                                RoomLightsManager.getInstance().setSnapView(device.getDeviceId() + "." + key, switch_val);
                                if(String.valueOf(deviceFBState.get(key)).equals("0")){
                                    switch_val.setImageResource(R.drawable.sw_sum_off);
                                }
                                else{
                                    switch_val.setImageResource(R.drawable.sw_sum_on);
                                }
                            }
                            break;
                        case "switch_4" : switch_val = convertView.findViewById(imgs[3]);
                            if(switch_val != null) {
                                RoomLightsManager.getInstance().setSnapView(device.getDeviceId() + "." + key, switch_val);
                                if(String.valueOf(deviceFBState.get(key)).equals("0")){
                                    switch_val.setImageResource(R.drawable.sw_sum_off);
                                }
                                else{
                                    switch_val.setImageResource(R.drawable.sw_sum_on);
                                }
                            }
                            break;
                        case "switch_5" : switch_val = convertView.findViewById(imgs[4]);
                            if(switch_val != null) {
                                RoomLightsManager.getInstance().setSnapView(device.getDeviceId() + "." + key, switch_val);
                                if(String.valueOf(deviceFBState.get(key)).equals("0")){
                                    switch_val.setImageResource(R.drawable.sw_sum_off);
                                }
                                else{
                                    switch_val.setImageResource(R.drawable.sw_sum_on);
                                }
                            }
                            break;
                    }
                }
            } else if(device.getDeviceType().contains("SWITCH7")){

                // Seven-switch layout: switches 1 to 4 use slots 0 to 3, while switch_5 and
                // switch_6 use slots 5 and 6, switch_7 uses slot 4 and dimmer_1 uses slot 7. Keys
                // not listed leave switch_val null and are skipped.
                ImageView switch_val;
                while(switches.hasNext()){

                    switch_val=null;
                    String key = switches.next();
                    switch (key){
                        case "switch_1" : switch_val = convertView.findViewById(imgs[0]);
                            break;
                        case "switch_2" : switch_val = convertView.findViewById(imgs[1]);
                            break;
                        case "switch_3" : switch_val = convertView.findViewById(imgs[2]);
                            break;
                        case "switch_4" : switch_val = convertView.findViewById(imgs[3]);
                            break;
                        case "switch_5" : switch_val = convertView.findViewById(imgs[5]);
                            break;
                        case "switch_6" : switch_val = convertView.findViewById(imgs[6]);
                            break;
                        case "switch_7" : switch_val = convertView.findViewById(imgs[4]);
                            break;
                        case "dimmer_1" : switch_val = convertView.findViewById(imgs[7]);
                            break;
                    }

                    if(switch_val != null) {
                        RoomLightsManager.getInstance().setSnapView(device.getDeviceId() + "." + key, switch_val);
                        if(String.valueOf(deviceFBState.get(key)).equals("0")){
                            switch_val.setImageResource(R.drawable.sw_sum_off);
                        }
                        else{
                            switch_val.setImageResource(R.drawable.sw_sum_on);
                        }
                    }

                }
            } else if(device.getDeviceType().contains("SWITCHD")) {

                // Dimmer devices only read "dimmer_1", shown in slot 0 with a minimum size of 80
                // by 50 pixels.
                String key;
                ImageView switch_val;

                while (switches.hasNext()) {

                    switch_val=null;
                    key = switches.next();

                    switch (key){
                        case "dimmer_1" : switch_val = convertView.findViewById(imgs[0]);
                            break;

                    }

                    if(switch_val != null) {
                        RoomLightsManager.getInstance().setSnapView(device.getDeviceId() + "." + key, switch_val);
                        switch_val.setMinimumHeight(50);
                        switch_val.setMinimumWidth(80);

                        // Levels "0" and "1" both show the off image, and "2" to "6" step through
                        // images one to five. Any other value leaves the slot's layout image
                        // unchanged.
                        if (String.valueOf(deviceFBState.get(key)).equals("0")) {
                            switch_val.setImageResource(R.drawable.sw_dim_off);

                        } else if (String.valueOf(deviceFBState.get(key)).equals("1")) {
                            switch_val.setImageResource(R.drawable.sw_dim_off);

                        } else if (String.valueOf(deviceFBState.get(key)).equals("2")) {
                            switch_val.setImageResource(R.drawable.sw_dim_one);

                        } else if (String.valueOf(deviceFBState.get(key)).equals("3")) {
                            switch_val.setImageResource(R.drawable.sw_dim_two);

                        } else if (String.valueOf(deviceFBState.get(key)).equals("4")) {
                            switch_val.setImageResource(R.drawable.sw_dim_three);

                        } else if (String.valueOf(deviceFBState.get(key)).equals("5")) {
                            switch_val.setImageResource(R.drawable.sw_dim_four);

                        } else if (String.valueOf(deviceFBState.get(key)).equals("6")) {
                            switch_val.setImageResource(R.drawable.sw_dim_five);

                        }
                    }

                }
            } else if(device.getDeviceType().contains("SWITCHYL")) {

                // Two-indicator type: slots 2 to 7 are removed first, then "switch_1" drives slot
                // 0 and "switch_2" drives slot 1.
                ImageView snap ;

                for(int i=2; i < imgs.length; i++){
                    ImageView inv = convertView.findViewById(imgs[i]);
                    if(inv != null) {
                        LinearLayout container = (LinearLayout) inv.getParent();
                        container.removeView(inv);
                    }
                }

                while(switches.hasNext()){
                    String key = switches.next();
                    snap=null;
                    switch (key) {
                        case "switch_1":
                            snap = convertView.findViewById(imgs[0]);
                            break;
                        case "switch_2":
                            snap = convertView.findViewById(imgs[1]);
                    }

                    if (snap != null) {
                        RoomLightsManager.getInstance().setSnapView(device.getDeviceId() + "." + key, snap);
                        switch (key) {
                            case "switch_1":
                                // For switch_1, "0" shows the green closed lock; anything else
                                // shows the open lock.
                                if (String.valueOf(deviceFBState.get(key)).equals("0")) {
                                    snap.setImageResource(R.drawable.ic_lock_outline_green_600_36dp);
                                } else {
                                    snap.setImageResource(R.drawable.ic_lock_open_orange_700_36dp);
                                }
                                break;
                            case "switch_2":
                                // For switch_2, "0" hides the slot but keeps its space (INVISIBLE,
                                // not GONE); anything else shows the red error icon.
                                if (String.valueOf(deviceFBState.get(key)).equals("0")) {
                                    snap.setVisibility(View.INVISIBLE);

                                } else {
                                    snap.setImageResource(R.drawable.ic_error_outline_red_600_36dp);
                                }
                        }
                    }
                }
            } else {
                // Generic mapping for all other types: switch_7 and dimmer_1 both use slot 4, and
                // switch_8 and dimmer_2 both use slot 7. When both keys of a pair are present,
                // whichever the iterator yields last sets the image, and the same view is
                // registered under both names.
                ImageView switch_val;

                while(switches.hasNext()){

                    switch_val=null;
                    String key = switches.next();
                    switch (key){
                        case "switch_1" : switch_val = convertView.findViewById(imgs[0]);
                            break;
                        case "switch_2" : switch_val = convertView.findViewById(imgs[1]);
                            break;
                        case "switch_3" : switch_val = convertView.findViewById(imgs[2]);
                            break;
                        case "switch_4" : switch_val = convertView.findViewById(imgs[3]);
                            break;
                        case "switch_5" : switch_val = convertView.findViewById(imgs[5]);
                            break;
                        case "switch_6" : switch_val = convertView.findViewById(imgs[6]);
                            break;
                        case "switch_7" : switch_val = convertView.findViewById(imgs[4]);
                            break;
                        case "switch_8" : switch_val = convertView.findViewById(imgs[7]);
                            break;
                        case "dimmer_1" : switch_val = convertView.findViewById(imgs[4]);
                            break;
                        case "dimmer_2" : switch_val = convertView.findViewById(imgs[7]);
                            break;
                    }

                    if(switch_val != null) {
                        RoomLightsManager.getInstance().setSnapView(device.getDeviceId() + "." + key, switch_val);
                        if(String.valueOf(deviceFBState.get(key)).equals("0")){
                            switch_val.setImageResource(R.drawable.sw_sum_off);
                        }
                        else{
                            switch_val.setImageResource(R.drawable.sw_sum_on);
                        }
                    }

                }
            }

        } catch(Exception e) {
            // Any failure while parsing or filling slots, such as state that is not a JSON object,
            // is only logged. Slots already set keep their images, and the title and connection
            // dot are still filled in below.
            Log.e("snapprep", "errro is snap prep"+e.getMessage());
        }


        // The title shows the device's name, not the group key (the device id).
        TextView listTitleTextView = convertView.findViewById(R.id.listTitle);
        listTitleTextView.setText(device.getName());
        ImageView connectionV = convertView.findViewById(R.id.switchConnectionState);
        // The connection dot uses the platform's online or busy presence drawable.
        if(device.isConnectionState()) {
            connectionV.setImageResource(android.R.drawable.presence_online);
        } else {
            connectionV.setImageResource(android.R.drawable.presence_busy);
        }

        // Registered under the bare device id, with no ".key" suffix, so it stays distinct from
        // the switch indicators.
        RoomLightsManager.getInstance().setSnapView(device.getDeviceId(), connectionV);
        return convertView;
    }

    /**
     * False because the ids above are positions, not values tied to a device or switch.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
