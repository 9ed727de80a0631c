/*
 * Handles a tap on a rule's delete control. It confirms with a dialog, then removes the rule on
 * the device, in the rule manager, and as a row in the expandable list. Event and time rules for a
 * device are cleared by a network job run on the thread pool. When the job succeeds, the stored
 * rules and the row are removed. When it fails, the user is asked whether to remove them locally
 * anyway. Scene event and scene time rules have no device job and are removed locally right away.
 * A progress dialog covers the work until the job reports back or the device state can't be read.
 */
package com.jalbenix.app.quarkifihome.ui.controller.devices;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.network.controller.RuleJobFinisher;
import com.jalbenix.app.quarkifihome.service.network.job.RuleSetJob;
import com.jalbenix.app.quarkifihome.service.network.job.TimedRuleSetJob;
import com.jalbenix.app.quarkifihome.ui.controller.roomlight.RulePanelExpandableListAdapter;
import com.jalbenix.app.quarkifihome.ui.model.rule.EventRuleView;
import com.jalbenix.app.quarkifihome.ui.model.rule.RuleView;
import com.jalbenix.app.quarkifihome.ui.model.rule.SceneEventRuleView;
import com.jalbenix.app.quarkifihome.ui.model.rule.SceneTimeRuleView;
import com.jalbenix.app.quarkifihome.ui.model.rule.TimeRuleView;

import org.json.JSONObject;

public class RuleDeleteConroller implements View.OnClickListener {
    private RulePanelExpandableListAdapter adapter;
    private RuleView ruleView;
    private DeviceGateway deviceGateway;
    /**
     * Row position captured at construction; removeElement uses it after deletion, so it refers to
     * the list as laid out when this controller was made.
     */
    private int groupPosition;
    private int childPosition;

    public RuleDeleteConroller(RuleView view, DeviceGateway gateway, int groupPosition, int childPosition, RulePanelExpandableListAdapter adapter){
        this.ruleView = view;
        this.deviceGateway = gateway;
        this.adapter = adapter;
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
    }

    @Override
    public void onClick(final View view) {
        // Dialogs are built on a themed wrapper of the tapped view's context so they use the
        // mdialogStyle style.
        ContextThemeWrapper ctw = new ContextThemeWrapper(view.getContext(), R.style.mdialogStyle);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
        alertDialogBuilder.setTitle(R.string.rule_delete).setMessage(R.string.rule_delete_text);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Removal only starts on OK; Cancel just closes the dialog and leaves the
                        // rule in place.
                        removeRule(view);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.create().show();
    }

    private void removeRule(final View view){
        //showProgress...
        final ProgressDialog progressDialog = new ProgressDialog(view.getContext());
        progressDialog.setMessage("Removing rule....");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Value sent with the reset. It stays "1" unless the switch is a dimmer, in which case it
        // becomes the dimmer's current level from the device state.
        String value = "1";

        if (ruleView instanceof EventRuleView){
            Device device = deviceGateway.getDeviceStorage().getDevice(ruleView.getDeviceId());
            // Example: switch id "dimmer1" with device state {"dimmer1":"60"} sends "60". If the
            // device isn't in storage, "1" is kept. If the state isn't JSON or lacks the key, the
            // error is logged, the progress dialog is closed and nothing is deleted.
            if (device != null && ruleView.getSwitchId().contains("dimmer")){
                try {
                    JSONObject stateObj = new JSONObject(device.getDeviceState());
                    value = stateObj.getString(ruleView.getSwitchId());
                }
                catch (Exception e){
                    Log.e("ruledel", "FAiled to create");
                    progressDialog.dismiss();
                    return;
                }
            }

            // Runs the reset for this device and switch with the chosen value; the finisher below
            // decides what happens locally afterwards.
            RuleSetJob ruleSetJob = new RuleSetJob(ruleView.getDeviceId(), ruleView.getSwitchId(), "", false, false, "", value, new RuleJobFinisher() {
                @Override
                public void done() {
                    // Local cleanup runs only after the device has accepted the reset: stored
                    // action rules for this device and switch go first, then the list row.
                    deviceGateway.getRuleManager().removeSpecificActionRules(ruleView.getDeviceId(), ruleView.getSwitchId());
                    adapter.removeElement(groupPosition, childPosition);
                    progressDialog.dismiss();
                    Toast.makeText(view.getContext(), "Rules Removed", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void fail() {
                    // The progress dialog is closed before the second dialog opens, so the two are
                    // never shown together.
                    progressDialog.dismiss();
                    ContextThemeWrapper ctw = new ContextThemeWrapper(view.getContext(), R.style.mdialogStyle);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
                    alertDialogBuilder.setTitle(R.string.rule_delete_offline).setMessage(R.string.rule_delete_text_offline);
                    alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Same cleanup as done, but without any confirmation from the
                                    // device; it happens only if the user agrees.
                                    deviceGateway.getRuleManager().removeSpecificActionRules(ruleView.getDeviceId(), ruleView.getSwitchId());
                                    adapter.removeElement(groupPosition, childPosition);
                                    Toast.makeText(view.getContext(), "Device Offline ... Rules removed!!!", Toast.LENGTH_SHORT).show();
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialogBuilder.create().show();
                }
            });
            // THREAD_POOL_EXECUTOR runs the job in parallel instead of queueing it behind other
            // AsyncTasks on the default serial executor.
            ruleSetJob.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
        else if (ruleView instanceof TimeRuleView){
            // Same dimmer value lookup as for event rules, with the same early exit when the state
            // can't be read.
            Device device = deviceGateway.getDeviceStorage().getDevice(ruleView.getDeviceId());
            if (device != null && ruleView.getSwitchId().contains("dimmer")){
                try {
                    JSONObject stateObj = new JSONObject(device.getDeviceState());
                    value = stateObj.getString(ruleView.getSwitchId());
                }
                catch (Exception e){
                    Log.e("ruledel", "FAiled to create");
                    progressDialog.dismiss();
                    return;
                }
            }

            // Same success and failure flow as the event branch, except that timed rules for this
            // device and switch are removed.
            RuleJobFinisher jobFinisher = new RuleJobFinisher() {
                @Override
                public void done() {
                    deviceGateway.getRuleManager().removeTimedRules(ruleView.getDeviceId(), ruleView.getSwitchId());
                    adapter.removeElement(groupPosition, childPosition);
                    progressDialog.dismiss();
                    Toast.makeText(view.getContext(), "Rules Removed", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void fail() {
                    progressDialog.dismiss();
                    ContextThemeWrapper ctw = new ContextThemeWrapper(view.getContext(), R.style.mdialogStyle);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
                    alertDialogBuilder.setTitle(R.string.rule_delete_offline).setMessage(R.string.rule_delete_text_offline);
                    alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    deviceGateway.getRuleManager().removeTimedRules(ruleView.getDeviceId(), ruleView.getSwitchId());
                                    adapter.removeElement(groupPosition, childPosition);
                                    Toast.makeText(view.getContext(), "Device Offline ... Rules removed!!!", Toast.LENGTH_SHORT).show();
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialogBuilder.create().show();
                }
            };
            // The timed job takes only the device, switch and value.
            TimedRuleSetJob ruleSetJob = new TimedRuleSetJob(ruleView.getDeviceId(), ruleView.getSwitchId(), value,jobFinisher);
            ruleSetJob.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if(ruleView instanceof SceneEventRuleView){
            // Scene event rules are removed by scene alone, with no device round trip, so the
            // progress dialog is closed as soon as it is shown.
            deviceGateway.getRuleManager().removeEventRules(((SceneEventRuleView)ruleView).getScene());
            adapter.removeElement(groupPosition, childPosition);
            progressDialog.dismiss();
            Toast.makeText(view.getContext(), "Rules Removed", Toast.LENGTH_SHORT).show();
        }
        else if (ruleView instanceof SceneTimeRuleView){
            // Scene time rules are handled the same way, keyed by scene.
            deviceGateway.getRuleManager().removeSceneTimeRule(((SceneTimeRuleView)ruleView).getScene());
            adapter.removeElement(groupPosition, childPosition);
            progressDialog.dismiss();
            Toast.makeText(view.getContext(), "Rules Removed", Toast.LENGTH_SHORT).show();
        }
    }
}
