/*
 * Finds timed rules that a switch device's new state goes against. One process-wide instance holds
 * the monitored rules, which init loads and the add and remove methods adjust. checkForViolation
 * turns each 0 or 1 value of a switch's new state into SWITCH-OFF or SWITCH-ON. For each monitored
 * rule of the same property whose actions name that switch, it asks isViolation whether the rule's
 * window is open and its action opposes the new state.
 */
package com.jalbenix.app.quarkifihome.service.rulesvc.timedrules;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Action;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.TimedRule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RulesViolationHandler {
    private static final String logTag = RulesViolationHandler.class.getSimpleName();
    private static RulesViolationHandler instance = new RulesViolationHandler();
    /**
     * Starts empty, and init replaces the whole list, so rules added before init are dropped. A
     * rule added twice is checked twice and can be reported twice.
     */
    private List<TimedRule> timedRules = null;

    private RulesViolationHandler() {
        timedRules = new ArrayList<>();
    }

    /**
     * Loose match that finds rules whose action text mentions a device key anywhere, such as
     * dev1.a inside SWITCH-ON dev1.a.
     */
    private boolean hasActionContaining(String subStr, List<Action> actions) {
        for (Action action : actions) {
            if (action.getAction().contains(subStr))
                return true;
        }
        return false;
    }

    /**
     * Exact match against a full action text built as state, space, key.
     */
    private boolean hasMatchingAction(String matchingString, List<Action> actions) {
        for (Action action : actions) {
            if (action.getAction().equals(matchingString))
                return true;
        }
        return false;
    }

    private Boolean isViolation(TimedRule rule, String propertyId, String newState) {
        Log.d(logTag, "checkForViolation(" + rule + ", " + propertyId + ", " + newState + ")");
        Boolean isViolation = false;
        List<String> ruleActionIds = rule.getActionExpression().getActionIds();
        List<Action> actions = StorageHandler.getInstance().getActionsStorage().getActions(rule.getPropertyId(), ruleActionIds);
        Integer period = rule.getPeriod();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        long now = calendar.getTimeInMillis();
        Integer dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        String days = rule.getDays();
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so days needs one byte
        // per weekday starting at Sunday, seven bytes at least. Only a byte equal to 0x31 selects
        // the day.
        if (days.getBytes()[dayOfWeek - 1] == 0x31) {
            // The window runs from today at the rule's hour and minute to period minutes later,
            // and its seconds and milliseconds stay those of now. Example: hours 22, minutes 0,
            // period 30 and now 22:10 give 22:00 to 22:30, so now is inside.
            calendar.set(Calendar.HOUR_OF_DAY, rule.getHours());
            calendar.set(Calendar.MINUTE, rule.getMinutes());
            long dueTime1 = calendar.getTimeInMillis();
            calendar.add(Calendar.MINUTE, period);
            long dueTime2 = calendar.getTimeInMillis();
            if ((now >= dueTime1) && (now <= dueTime2)) {
                // A rule whose action switches the key off is violated when the key turns on
                // inside the window, and the reverse. The propertyId argument carries the
                // deviceId.key built by the caller.
                if (newState.equals("SWITCH-ON")) {
                    String inactionMatchingString = "SWITCH-OFF" + " " + propertyId;
                    if (hasMatchingAction(inactionMatchingString, actions))
                        isViolation = true;
                } else if (newState.equals("SWITCH-OFF")) {
                    String actionMatchingString = "SWITCH-ON" + " " + propertyId;
                    if (hasMatchingAction(actionMatchingString, actions))
                        isViolation = true;
                }
            }
        }
        return isViolation;
    }

    public static RulesViolationHandler getInstance() {
        return instance;
    }

    public void addRuleForViolationMonitoring(List<TimedRule> timedRuleList) {
        timedRules.addAll(timedRuleList);
    }

    public List<TimedRule> checkForViolation(Device device, String oldState, String newState) {
        Log.d(logTag, "checkForViolation(" + device.getDeviceId()
                + ", " + oldState + ", " + newState + ")");
        List<TimedRule> rules = new ArrayList<TimedRule>();
        String deviceId = device.getDeviceId();
        String propertyId = device.getPropertyId();
        String deviceType = device.getDeviceType();

        // Runs once. Only a JSONException from parsing newState or reading a key is caught here,
        // and it yields an empty list; other exceptions reach the caller.
        do {
            try {
                if (deviceType.contains("SWITCH")) {
                    JSONObject json = new JSONObject(newState);
                    Iterator<?> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String id = deviceId + "." + key;
                        Object val = json.get(key);
                        // Values are compared as text, so a JSON number 1 and a string "1" both
                        // count as SWITCH-ON, and any other value is skipped.
                        val = val + "";
                        String tmpState = null;
                        if ("0".equals(val)) {
                            tmpState = "SWITCH-OFF";
                        } else if ("1".equals(val)) {
                            tmpState = "SWITCH-ON";
                        } else {
                            continue;
                        }
                        for (TimedRule rule : timedRules) {
                            List<String> ruleActionIds = rule.getActionExpression().getActionIds();
                            List<Action> actions = StorageHandler.getInstance().getActionsStorage().getActions(rule.getPropertyId(), ruleActionIds);
                            if (propertyId.equals(rule.getPropertyId())) {
                                if (hasActionContaining(id, actions)) {
                                    // A rule with period 0 has no window and is never reported.
                                    if (rule.getPeriod() != 0 && (true == isViolation(rule, id, tmpState))) {
                                        rules.add(rule);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException jsonEx) {
                // Malformed state JSON: report no violations.
            }
        }
        while (false);
        return rules;
    }

    public void init() {
        // Replaces the monitored list with whatever the timed-rules storage returns.
        timedRules = StorageHandler.getInstance().getTimedRulesStorage().getTimedRules("");
    }

    public void removeRuleForViolationMonitoring(List<TimedRule> timedRuleList) {
        timedRules.removeAll(timedRuleList);
    }

}
