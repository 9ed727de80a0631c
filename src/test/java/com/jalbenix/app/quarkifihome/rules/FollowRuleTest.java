/*
 * Drives a follow rule through the screens from end to end. RulesHost.start gives a gateway with
 * one SWITCH4 device, and the room panel of DeviceInputAction opens the follow dialog. Choosing
 * switch_2 there as the source makes the app send a rule to the device and record the source in
 * the gateway's rule manager. RuleManager then lists that rule as the first child of its first
 * group. The row's remover, confirmed in a dialog, must clear the rule from the device, from
 * storage and from the list.
 */
package com.jalbenix.app.quarkifihome.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.DeviceInputAction;
import com.jalbenix.app.quarkifihome.activity.RuleManager;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs (a) and (c): a follow rule set in the room panel's dialog, listed and deleted in RuleManager. */
@RunWith(RobolectricTestRunner.class)
public class FollowRuleTest {

    /**
     * JUnit runs this even when the test fails, so the servers RulesHost.start opened are always
     * stopped.
     */
    @After
    public void stop() {
        RulesHost.stop();
    }

    @Test
    public void followRuleReachesTheDeviceIsListedAndDeletedThere() throws Exception {
        // With false the cloud address points at a port where nothing listens, so the phone itself
        // must carry the rule to the device.
        DeviceGateway gateway = RulesHost.start(false);
        String id = RulesHost.ID;
        Activity room = Robolectric.buildActivity(DeviceInputAction.class,
                new Intent().putExtra("location", "Hall")).setup().get();
        // The follow button may not exist yet when setup returns, so the test polls for it for up
        // to ten seconds.
        AppHost.waitFor(() -> room.findViewById(R.id.switchFollowButton) != null, 10000);

        // switch_1 follows switch_2 of the same device
        TextView follow = room.findViewById(R.id.switchFollowButton);
        follow.performClick();
        AppHost.idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner switches = dialog.findViewById(R.id.switchallselect_spinner);
        // Labels are location, device id and output name joined by dashes. If none matches, the
        // spinner keeps its default and the wait below times out.
        for (int i = 0; i < switches.getCount(); i++) {
            if (switches.getItemAtPosition(i).toString().equals("Hall-" + id + "-Switch Two")) {
                switches.setSelection(i);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The stored source has the form device id, a dot, then switch, here 100001.switch_2. The
        // wait ends once the positive button's work has gone through.
        AppHost.waitFor(() -> gateway.getRuleManager().getSourceSwitch(id, "switch_1").equals(id + ".switch_2"), 20000);
        // The last rule the device received names its trigger as the source's device type, a dash
        // and the source, for example SWITCH4-100001.switch_2.
        JSONObject sent = RulesHost.devices.getDevice(id).getLastRule();
        assertEquals("SWITCH4-" + id + ".switch_2", sent.getString("trigger"));
        assertEquals("follow", sent.getString("action"));
        assertEquals("switch_1", sent.getString("switch"));
        assertEquals("Following", follow.getText().toString());

        // The rules screen (the drawer's nav_rules) lists the rule
        RuleManager rules = Robolectric.buildActivity(RuleManager.class).setup().get();
        ExpandableListView list = rules.findViewById(R.id.rulelistview);
        // The adapter is set only after the rules are loaded, so the test waits for it before
        // reading the groups.
        AppHost.waitFor(() -> list.getExpandableListAdapter() != null, 10000);
        assertEquals("Switch Events", list.getExpandableListAdapter().getGroup(0));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        // The row is built straight from the adapter with no recycled view, so its labels can be
        // read and its remover clicked without any scrolling.
        View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("Source : Hall-" + id + "-Switch Two", ((TextView) row.findViewById(R.id.triggervalue)).getText().toString());
        assertEquals("Follower : Hall-" + id + "-Switch One", ((TextView) row.findViewById(R.id.actionvalue)).getText().toString());

        // Deleting it clears the rule on the device, in storage and in the list
        row.findViewById(R.id.ruleremover).performClick();
        AppHost.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 0, 20000);
        // After the delete, the device's last received rule carries no trigger key; this is how
        // the test sees the rule cleared on the device.
        assertFalse(RulesHost.devices.getDevice(id).getLastRule().has("trigger"));
        // With no source stored, getSourceSwitch gives an empty string rather than null.
        assertEquals("", gateway.getRuleManager().getSourceSwitch(id, "switch_1"));
    }
}
