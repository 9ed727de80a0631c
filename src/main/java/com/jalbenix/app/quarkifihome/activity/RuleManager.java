package com.jalbenix.app.quarkifihome.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.EventRule;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.TimedRule;
import com.jalbenix.app.quarkifihome.ui.controller.roomlight.RulePanelExpandableListAdapter;
import com.jalbenix.app.quarkifihome.ui.model.rule.EventRuleView;
import com.jalbenix.app.quarkifihome.ui.model.rule.RuleView;
import com.jalbenix.app.quarkifihome.ui.model.rule.SceneEventRuleView;
import com.jalbenix.app.quarkifihome.ui.model.rule.SceneTimeRuleView;
import com.jalbenix.app.quarkifihome.ui.model.rule.TimeRuleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Lists the stored rules in an expandable list, one group per kind: switch events (follow rules),
 * switch timers, scene events and scene timers. A group is shown only when it holds a rule. Each
 * row's remove button deletes its rule through RuleDeleteConroller, which also drops the row.
 */
public class RuleManager extends AppCompatActivity
{
    private static final String TAG = RuleManager.class.getSimpleName();

    private ServiceConnection serviceConnection;
    private DeviceGateway gateway;
    private ExpandableListView ruleListView;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule_manager);
        ruleListView = (ExpandableListView) findViewById(R.id.rulelistview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Binds once per activity instance; the list is built when the gateway is connected.
        if (serviceConnection == null)
        {
            Intent intent = new Intent(this, DeviceGateway.class);
            serviceConnection = new GatewayConnection();
            getApplicationContext().bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (serviceConnection != null)
        {
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    /**
     * Builds the groups from the stored rules and sets a new adapter. Rules waiting for a delete
     * sync (sync state 2) are left out, as RuleSvcManager does. A switch that several rules follow
     * or time is listed once, since deleting it removes all of its rules of that kind; a scene is
     * listed once per group for the same reason.
     */
    private void refreshRuleList()
    {
        String propertyId = "myhome";
        Property property = gateway.getPropertyStorage().getProperty("myhome");
        if (property != null)
            propertyId = property.getPropertyId();

        List<RuleView> switchEvents = new ArrayList<>();
        List<RuleView> switchTimers = new ArrayList<>();
        List<RuleView> sceneEvents = new ArrayList<>();
        List<RuleView> sceneTimers = new ArrayList<>();
        List<String> listed = new ArrayList<>();

        for (EventRule rule : gateway.getEventRuleStorage().getEventRules(propertyId))
        {
            if (rule.getSynchState() == 2) continue;
            String ruleId = rule.getRuleId();
            if (ruleId.contains("SCENE"))
            {
                // Scene rule ids are "<scene>.<device>.<sensor>.SCENE" (or ".SCENEIR").
                StringTokenizer str = new StringTokenizer(ruleId, ".");
                if (str.countTokens() < 4) continue;
                String sceneId = str.nextToken();
                String deviceId = str.nextToken();
                String sensorId = str.nextToken();
                if (listed.contains("scene-event:" + sceneId)) continue;
                listed.add("scene-event:" + sceneId);
                SceneEventRuleView view = new SceneEventRuleView();
                view.setScene(sceneId);
                view.setTrigger(getLabel(deviceId, sensorId));
                sceneEvents.add(view);
            }
            else
            {
                // Follow rules: "WHEN SWITCH-ON d2.k1 TRIGGER d1-k1-ON" or
                // "WHEN d2.s1 TOGGLE-HIGH TRIGGER d1-k1-ON"; the source is the dotted id.
                String[] words = rule.getRule().split(" TRIGGER ")[0].split(" ");
                if (words.length < 3) continue;
                String source = rule.getRule().contains("TOGGLE") ? words[1] : words[2];
                for (String actionId : rule.getActionExpression().getActionIds())
                {
                    String[] target = getTarget(actionId);
                    if (target == null) continue;
                    if (listed.contains("switch-event:" + target[0] + "-" + target[1])) continue;
                    listed.add("switch-event:" + target[0] + "-" + target[1]);
                    EventRuleView view = new EventRuleView();
                    view.setDeviceId(target[0]);
                    view.setSwitchId(target[1]);
                    view.setTrigger(getSourceLabel(source));
                    view.setAction(getLabel(target[0], target[1]));
                    switchEvents.add(view);
                }
            }
        }

        for (TimedRule rule : gateway.getTimedRulesStorage().getTimedRules(propertyId))
        {
            if (rule.getSynchState() == 2) continue;
            String ruleId = rule.getRuleId();
            if (ruleId.contains("-SCENE"))
            {
                // Scene timer ids are "<scene>-SCENE-<user>" (or "-SCENEIR-").
                String sceneId = ruleId.substring(0, ruleId.indexOf("-SCENE"));
                if (listed.contains("scene-time:" + sceneId)) continue;
                listed.add("scene-time:" + sceneId);
                SceneTimeRuleView view = new SceneTimeRuleView();
                view.setScene(sceneId);
                view.setTime(rule.getTime());
                sceneTimers.add(view);
            }
            else
            {
                for (String actionId : rule.getActionExpression().getActionIds())
                {
                    String[] target = getTarget(actionId);
                    if (target == null) continue;
                    if (listed.contains("switch-time:" + target[0] + "-" + target[1])) continue;
                    listed.add("switch-time:" + target[0] + "-" + target[1]);
                    TimeRuleView view = new TimeRuleView();
                    view.setDeviceId(target[0]);
                    view.setSwitchId(target[1]);
                    view.setTime(rule.getTime());
                    view.setPeriod(rule.getPeriod());
                    view.setAction(getLabel(target[0], target[1]));
                    switchTimers.add(view);
                }
            }
        }

        List<String> groupNames = new ArrayList<>();
        HashMap<String, List<RuleView>> childRules = new HashMap<>();
        addGroup(groupNames, childRules, "Switch Events", switchEvents);
        addGroup(groupNames, childRules, "Switch Timers", switchTimers);
        addGroup(groupNames, childRules, "Scene Events", sceneEvents);
        addGroup(groupNames, childRules, "Scene Timers", sceneTimers);

        RulePanelExpandableListAdapter adapter = new RulePanelExpandableListAdapter(this, groupNames,
                childRules, gateway);
        ruleListView.setAdapter(adapter);
    }

    private void addGroup(List<String> groupNames, HashMap<String, List<RuleView>> childRules,
                          String title, List<RuleView> rules)
    {
        if (rules.size() == 0) return;
        groupNames.add(title);
        childRules.put(title, rules);
    }

    /**
     * Splits an action id "<device>-<key>-ON" (or "-OFF") into device id and key. Other ids, such
     * as the dimmer levels "SET-3-TO-d1.dimmer1", give null.
     */
    private String[] getTarget(String actionId)
    {
        String id = actionId.trim();
        if (!id.endsWith("-ON") && !id.endsWith("-OFF")) return null;
        id = id.substring(0, id.lastIndexOf("-"));
        int sep = id.indexOf("-");
        if (sep <= 0 || sep == id.length() - 1) return null;
        return new String[] {id.substring(0, sep), id.substring(sep + 1)};
    }

    private String getSourceLabel(String source)
    {
        int sep = source.indexOf(".");
        if (sep <= 0) return source;
        return getLabel(source.substring(0, sep), source.substring(sep + 1));
    }

    /**
     * Same label as the rule dialogs use: "<location>-<device name>-<switch name>", with the
     * switch name taken from the device info. Falls back to the key, and to "<device>.<key>" when
     * the device is unknown.
     */
    private String getLabel(String deviceId, String key)
    {
        Device device = gateway.getDeviceStorage().getDevice(deviceId);
        if (device == null) return deviceId + "." + key;
        String name = key;
        try
        {
            JSONObject info = new JSONObject(device.getDeviceInfo());
            name = info.getString(key);
        }
        catch (Exception e)
        {
            Log.d(TAG, "no switch name for " + deviceId + "." + key);
        }
        return device.getDeviceLocation() + "-" + device.getName() + "-" + name;
    }

    private class GatewayConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            DeviceGateway.MyBinder binder = (DeviceGateway.MyBinder) service;
            gateway = binder.getService();
            refreshRuleList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // onDestroy may already have unbound it
            if (serviceConnection != null)
            {
                getApplicationContext().unbindService(serviceConnection);
                serviceConnection = null;
            }
        }
    }
}
