/*
 * Supplies an ExpandableListView with rules grouped by header title. groupNames fixes the order
 * and positions of the groups, and childRules maps each title to the RuleView list shown under it.
 * Group rows reuse a recycled view and pick an icon by exact title. Child rows inflate a layout
 * chosen by the rule's runtime subtype and get a remove button bound to a RuleDeleteConroller that
 * holds the positions, the gateway and this adapter. The list and map are the caller's own
 * references, so removeElement changes the caller's data as well.
 */
package com.jalbenix.app.quarkifihome.ui.controller.roomlight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.ui.controller.devices.RuleDeleteConroller;
import com.jalbenix.app.quarkifihome.ui.model.rule.EventRuleView;
import com.jalbenix.app.quarkifihome.ui.model.rule.RuleView;
import com.jalbenix.app.quarkifihome.ui.model.rule.SceneEventRuleView;
import com.jalbenix.app.quarkifihome.ui.model.rule.SceneTimeRuleView;
import com.jalbenix.app.quarkifihome.ui.model.rule.TimeRuleView;

import java.util.HashMap;
import java.util.List;

public class RulePanelExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Group position N is index N here; each title must also be a key in childRules, or child
     * lookups hit a null list.
     */
    private List<String> groupNames; // header titles
    // rules per header title
    private HashMap<String, List<RuleView>> childRules;
    /**
     * Not used by the adapter itself; handed to every RuleDeleteConroller created for a child row.
     */
    private DeviceGateway deviceGateway;

    public RulePanelExpandableListAdapter(Context context, List<String> groupNames,
                                          HashMap<String, List<RuleView>> childRules, DeviceGateway deviceGateway) {
        this.context = context;
        this.groupNames = groupNames;
        this.childRules = childRules;
        this.deviceGateway = deviceGateway;
    }
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves the title at groupPosition, then indexes that title's list; e.g. with groups
        // ["Switch Timers"], getChild(0, 2) returns the third rule stored under "Switch Timers".
        return this.childRules.get(this.groupNames.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so they shift after a removal; hasStableIds returns false, so
        // the list view does not rely on them across changes.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {


        final RuleView ruleView = (RuleView) getChild(groupPosition, childPosition);

        // Each of the four rule types inflates a new row instead of reusing convertView, because a
        // recycled row may carry another subtype's layout and lack the expected text views.
        LayoutInflater infalInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(ruleView instanceof  TimeRuleView){
            convertView = infalInflater.inflate(R.layout.rule_view_timer_snapshot, null);
            TextView timeValueTv = (TextView) convertView.findViewById(R.id.timevalue);
            TimeRuleView timeRuleView = (TimeRuleView) ruleView;
            timeValueTv.setText("Time : " + timeRuleView.getTime());

            TextView durationValueTv = (TextView) convertView.findViewById(R.id.durationvalue);
            durationValueTv.setText("Duration(mins) : " + Integer.toString(timeRuleView.getPeriod()));

            TextView actionValueTv = (TextView) convertView.findViewById(R.id.actionvalue);
            actionValueTv.setText("Switch On : " + timeRuleView.getAction());
        }
        else if(ruleView instanceof EventRuleView){
            convertView = infalInflater.inflate(R.layout.rule_view_event_snapshot, null);
            TextView sourceValueTv = (TextView) convertView.findViewById(R.id.triggervalue);
            EventRuleView eventRuleView = (EventRuleView) ruleView;
            sourceValueTv.setText("Source : " + eventRuleView.getTrigger());

            TextView actionValueTv = (TextView) convertView.findViewById(R.id.actionvalue);
            actionValueTv.setText("Follower : " + eventRuleView.getAction());
        }
        else if(ruleView instanceof SceneEventRuleView){
            convertView = infalInflater.inflate(R.layout.rule_view_scene_event_snapshot, null);
            TextView sourceValueTv = (TextView) convertView.findViewById(R.id.triggervalue);
            SceneEventRuleView sceneEventRuleView = (SceneEventRuleView) ruleView;
            sourceValueTv.setText("Trigger : " + sceneEventRuleView.getTrigger());

            TextView actionValueTv = (TextView) convertView.findViewById(R.id.scenevalue);
            actionValueTv.setText("Scene : " + sceneEventRuleView.getScene());
        }
        else if(ruleView instanceof SceneTimeRuleView){
            convertView = infalInflater.inflate(R.layout.rule_view_scene_timer_snapshot, null);
            TextView timeValueTv = (TextView) convertView.findViewById(R.id.timevalue);
            SceneTimeRuleView sceneTimeRuleView = (SceneTimeRuleView) ruleView;
            timeValueTv.setText("Time : " + sceneTimeRuleView.getTime());

            TextView actionValueTv = (TextView) convertView.findViewById(R.id.scenevalue);
            actionValueTv.setText("Scene : " + sceneTimeRuleView.getScene());
        }


        // Every child layout must contain a ruleremover button, since it is looked up after the
        // type branch whichever layout was inflated.
        ImageButton imageButton = (ImageButton)convertView.findViewById(R.id.ruleremover);
        imageButton.setOnClickListener(null);
        // The controller captures groupPosition and childPosition at bind time; after
        // removeElement, notifyDataSetChanged rebinds the visible rows, so each button gets a new
        // controller with current positions.
        RuleDeleteConroller ruleDeleteConroller = new RuleDeleteConroller(ruleView, deviceGateway, groupPosition,
                childPosition, this);
        imageButton.setOnClickListener(ruleDeleteConroller);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With no groups this returns 0 before groupNames.get could throw
        // IndexOutOfBoundsException.
        if(groupNames.size()==0)
            return 0;

        return this.childRules.get(this.groupNames.get(groupPosition))
                .size();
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
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        // All group rows share one layout, so a recycled convertView is reused and only its title
        // and icon are reset.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.rule_view_panel_snapshot, null);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.listTitle);
        tv.setText(headerTitle);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.ruleicon);

        // Only these four exact titles set an icon; any other title leaves whatever image the
        // layout or the recycled row already shows.
        switch (headerTitle) {
            case "Scene Events":
                imageView.setImageResource(R.drawable.ic_art_track_orange_800_24dp);
                break;
            case "Switch Events":
                imageView.setImageResource(R.drawable.ic_view_module_orange_800_24dp);
                break;
            case "Switch Timers":
                imageView.setImageResource(R.drawable.ic_alarm_orange_800_24dp);
                break;
            case "Scene Timers":
                imageView.setImageResource(R.drawable.ic_update_orange_800_24dp);
                break;
        }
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
     * Removes by index from the list stored under the group's title; e.g. [a, b, c] with
     * childPosition 1 becomes [a, c], and c moves to position 1. That list must allow removal, and
     * notifyDataSetChanged makes the list view rebind its rows.
     */
    public void removeElement(int groupPosition, int childPosition){
        this.childRules.get(this.groupNames.get(groupPosition))
                .remove(childPosition);
        notifyDataSetChanged();
    }

}
