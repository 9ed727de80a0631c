/*
 * Runs a timed rule when its alarm fires, on the TimeTriggerHandler thread. The key is either a
 * rule id, for the rule's start, or reverse: plus a rule id, for the end of its period. Each run
 * takes one serial number and passes every action of the rule to ActionHandler under that serial.
 * It then calls sendMessage with the same serial.
 */
package com.jalbenix.app.quarkifihome.service.rulesvc.timedrules;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.model.TimedRule;
import com.jalbenix.app.quarkifihome.service.rulesvc.actions.ActionHandler;
import com.jalbenix.app.quarkifihome.service.rulesvc.util.SerialNumberGenerator;

import java.util.Calendar;
import java.util.List;

public class ScheduledTask
        implements Runnable {
    private static final String logTag = ScheduledTask.class.getSimpleName();
    private String key = "";

    public ScheduledTask(String key) {
        this.key = key;
    }

    @Override
    public void run() {
        Log.d(logTag, "ScheduledTask, key:" + key);
        try {
            int serialNumber;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            serialNumber = SerialNumberGenerator.getSerialNumber();
            if (key.startsWith("reverse:")) {
                // Drops the eight characters of reverse: to leave the rule id.
                String ruleId = key.substring(8);
                TimedRule rule = TimedRulesHandler.getInstance().getTimedRule(ruleId);
                if (rule != null) {
                    // Steps back by the period so the weekday test uses the day the window opened.
                    // For example, a rule at 23:50 with period 20 reverses at 00:10, and moving
                    // back 20 minutes checks the previous day's byte.
                    calendar.add(Calendar.MINUTE, -1 * rule.getPeriod());
                    Integer dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    String days = rule.getDays();
                    if (days.getBytes()[dayOfWeek - 1] == 0x31) {
                        String propertyId = rule.getPropertyId();
                        List<String> actionIds = rule.getActionExpression().getActionIds();
                        for (String actionId : actionIds) {
                            actionId = actionId.trim();
                            ActionHandler.getInstance().handleAction(serialNumber, propertyId, actionId, true);
                        }
                    }

                    // A one-off rule is removed after its reverse run even when its day is not
                    // selected.
                    if (rule.getRepeat() == false) {
                        TimedRulesHandler.getInstance().deactivateJob(rule);
                        TimedRulesHandler.getInstance().deleteTimedRule(rule);
                    }
                }
            } else {
                TimedRule rule = TimedRulesHandler.getInstance().getTimedRule(key);
                if (rule != null) {

                    Integer dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    String days = rule.getDays();
                    if (days.getBytes()[dayOfWeek - 1] == 0x31) {
                        String propertyId = rule.getPropertyId();
                        List<String> actionIds = rule.getActionExpression().getActionIds();
                        for (String actionId : actionIds) {
                            actionId = actionId.trim();
                            ActionHandler.getInstance().handleAction(serialNumber, propertyId, actionId, false);
                        }
                    }

                    // A one-off rule with a nonzero period is kept here and is removed by the
                    // reverse branch instead. With period 0 it is removed now.
                    if (rule.getRepeat() == false &&
                            rule.getPeriod() == 0) {
                        TimedRulesHandler.getInstance().deactivateJob(rule);
                        TimedRulesHandler.getInstance().deleteTimedRule(rule);
                    }
                }
            }
            ActionHandler.getInstance().sendMessage(serialNumber);
        } catch (Exception e) {
            // Any failure, including a null key at startsWith, is only logged and not rethrown.
            Log.e(logTag, "Caught an exception while handling a scheduled task, ex:" + e.getMessage());
        }
        return;
    }
}
