/*
 * Lists set-top-box channels, grouped by name, in an expandable list; each group's children come
 * from the map under that group's name. Tapping a channel image tunes the box. When isAtAhome is
 * true, IR raw codes for each digit of the channel number are looked up in the stb button table
 * and handed to IRDispatcher. Otherwise the channel number is written as a "cable" command into
 * the device's state and synced with a DeviceSynchSetJob. setStb, setDeviceId and setActivity must
 * be called before a tap, because the click handler reads these fields at that moment.
 */
package com.jalbenix.app.quarkifihome.ui.controller.irtv;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.cloudsvc.DeviceSynchSetJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.STBChannelConfig;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.ChannelImager;
import com.jalbenix.app.quarkifihome.util.IRDispatcher;
import com.jalbenix.app.quarkifihome.util.IRJSONHelper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IRTVExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Key passed to IRJSONHelper.getJSON to load the button table whose codes are sent for channel
     * digits.
     */
    private String stb;
    private String tv;
    private Activity activity;
    private String deviceId;

    private Context context;
    private List<String> groups;
    /**
     * Every name in groups needs an entry here, otherwise getChild and getChildrenCount fail with
     * a NullPointerException.
     */
    private HashMap<String, List<STBChannelConfig>> channelsByGroup;

    public IRTVExpandableListAdapter(Context context, List<String> groups, HashMap<String, List<STBChannelConfig>> channelsByGroup) {
        this.context = context;
        this.groups = groups;
        this.channelsByGroup = channelsByGroup;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves the group name by position first, then picks the channel by index within that
        // group's list.
        return this.channelsByGroup.get(this.groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final STBChannelConfig channel = (STBChannelConfig) getChild(groupPosition, childPosition);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.e("CHANNEL", "going for " + channel.getChannelName());

        // A new row is inflated on each call, so the listener below is always bound to this
        // position's channel.
        convertView = inflater.inflate(R.layout.room_irstb_panel_channel_snapshot, null);

        TextView channelName = (TextView) convertView.findViewById(R.id.channelName);
        channelName.setText(channel.getChannelName());

        ImageButton channelImg = (ImageButton) convertView.findViewById(R.id.channelImg);
        channelImg.setImageResource(ChannelImager.getImageId(channel.getChannelName()));

        channelImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The button table is reloaded on each tap. A missing file or a missing
                    // "buttons" array lands in the catch below, and nothing is sent.
                    JSONArray buttons = new JSONObject(IRJSONHelper.getJSON(context, stb)).getJSONArray("buttons");

                    if (WifiStateNotifier.getInstance().isAtAhome()) {
                        // Only 3- or 4-digit numbers are dispatched. For "105", the characters
                        // '1', '0' and '5' become keys "1", "0" and "5", and each key's raw codes
                        // are passed in order. At home, any other length sends nothing.
                        if (channel.getChannelNo().length() == 3) {
                            IRDispatcher.getInstance().launch(activity, null, getRawData(buttons, "" + channel.getChannelNo().toCharArray()[0]), getRawData(buttons, "" + channel.getChannelNo().toCharArray()[1]), getRawData(buttons, "" + channel.getChannelNo().toCharArray()[2]), deviceId, "cable", channel.getChannelNo());
                        }
                        if (channel.getChannelNo().length() == 4) {
                            IRDispatcher.getInstance().launch(activity, null, getRawData(buttons, "" + channel.getChannelNo().toCharArray()[0]), getRawData(buttons, "" + channel.getChannelNo().toCharArray()[1]), getRawData(buttons, "" + channel.getChannelNo().toCharArray()[2]), getRawData(buttons, "" + channel.getChannelNo().toCharArray()[3]), deviceId, "cable", channel.getChannelNo());
                        }
                    } else {
                        //send cable command here
                        sendCableCommand("_CHNO_:" + channel.getChannelNo(), deviceId);
                    }
                } catch (Exception e) {
                    // Any JSON or lookup failure is only logged; the tap does nothing further.
                    Log.e("cable", "error in json");
                }
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With no groups, 0 is returned before groups.get, which would otherwise throw.
        if (this.groups.size() == 0)
            return 0;

        String groupKey = groups.get(groupPosition);
        int size = this.channelsByGroup.get(groupKey).size();

        return size;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupName = (String) getGroup(groupPosition);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View snapshotView = inflater.inflate(R.layout.ir_panel_snapshot, null);
        TextView listTitleTextView = (TextView) snapshotView.findViewById(R.id.listTitle);

        listTitleTextView.setText(groupName);
        return snapshotView;
    }

    public String getStb() {
        return stb;
    }

    public String getTv() {
        return tv;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are reported as not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setStb(String stb) {
        this.stb = stb;
    }

    public void setTv(String tv) {
        this.tv = tv;
    }

    /**
     * Linear search by button_id that returns the first match's rawData as ints. An unknown key,
     * such as a digit with no entry, returns an empty array that is passed on unchanged. An entry
     * without button_id or rawData throws JSONException.
     */
    private int[] getRawData(JSONArray buttons, String key) throws JSONException{
        for (int i=0;i<buttons.length();i++){
            if(((JSONObject)buttons.get(i)).getString("button_id").equals(key)){
                int rawData[] = new int[((JSONObject)buttons.get(i)).getJSONArray("rawData").length()];
                for(int j=0;j<rawData.length;j++) {
                    rawData[j] = ((JSONObject)buttons.get(i)).getJSONArray("rawData").getInt(j);
                }
                return rawData;
            }
        }
        return new int[0];
    }

    /**
     * The state string has the form "_CHNO_:" plus the channel number, for example "_CHNO_:105".
     */
    private void sendCableCommand(String state, String deviceId){
        try {
            IRDispatcher.getInstance().setActivity(activity);
            // The dispatcher is shown before the sync and cleared when the sync completes or when
            // an exception is caught below.
            IRDispatcher.getInstance().show();

            //look up the device in storage
            Device device = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);

            //access device's current state
            String data = device.getDeviceState();
            // The device's state must parse as a JSON object. An unknown device id or unparseable
            // state ends in the catch.
            JSONObject json = new JSONObject(data);

            //access actual key and change
            json.put("cable", state);
            json.put("trig","cable");

            //put modified state back into device's state
            device.setDeviceState(json.toString());

            //finally sync
            ActionExecutor.execute(new DeviceSynchSetJob(device, new SynchJobListener() {
                @Override
                public void synchCompleted(SynchReport report) {
                    // Cleared on completion whatever the report contains, so the dispatcher never
                    // stays shown after the sync.
                    IRDispatcher.getInstance().clear();
                }

                @Override
                public void synchStarted() {

                }
            }));
        }
        catch (Exception e){
            Log.e("Lightscontrl","error in json parse" + e.getMessage());
            // Clearing here undoes the show() above when anything fails before the sync starts.
            IRDispatcher.getInstance().clear();
        }
    }
}
