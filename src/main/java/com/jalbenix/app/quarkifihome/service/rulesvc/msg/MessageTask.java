package com.jalbenix.app.quarkifihome.service.rulesvc.msg;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.EventRule;
import com.jalbenix.app.quarkifihome.service.model.TimedRule;
import com.jalbenix.app.quarkifihome.service.rulesvc.actions.ActionHandler;
import com.jalbenix.app.quarkifihome.service.rulesvc.eventrules.EventRulesLexer;
import com.jalbenix.app.quarkifihome.service.rulesvc.eventrules.EventRulesParseErrorListener;
import com.jalbenix.app.quarkifihome.service.rulesvc.eventrules.EventRulesParser;
import com.jalbenix.app.quarkifihome.service.rulesvc.eventrules.EventRulesVisitorForTrigger;
import com.jalbenix.app.quarkifihome.service.rulesvc.timedrules.RulesViolationHandler;
import com.jalbenix.app.quarkifihome.service.rulesvc.util.SerialNumberGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message task object represents a message to be processed for actionable items.
 */
public class MessageTask implements Runnable {
    @SuppressWarnings("unused")
    private static final String logTag = MessageTask.class.getSimpleName();
    /**
     * Taken once at construction and shared by every visitor and the final sendMessage, so all
     * rule matches from one state change carry the same number.
     */
    private int serialNumber = 0;
    private String oldState;
    private String newState;
    private Device device;

    /**
     * Construct an instance of the task to be added to a task queue.
     *
     * @param device   The device whose state is changed
     * @param oldState Device state before the change
     * @param newState Device state after the change
     */
    public MessageTask(Device device, String oldState, String newState) {
        this.device = device;
        this.oldState = oldState;
        this.newState = newState;
        this.serialNumber = SerialNumberGenerator.getSerialNumber();
    }

    /**
     * Find a list of event rule(s) that may be applicable based on the sub-set of properties
     * given as parameters to the method.
     *
     * @param propertyId Fetch rules only belonging to a given property
     * @param subject    Fetch rules related to a given device
     * @param trigger    Find those rules whose triggers match this
     * @return A list of event rules matching given criteria
     */
    private List<EventRule> findEventRules(String propertyId, String subject,
                                           String trigger) {
        List<EventRule> rules = null;
        // The trigger is one of RAISE-TO, DROP-TO, SWITCH-ON, SWITCH-OFF, TOGGLE-HIGH or
        // TOGGLE-LOW, set by the handler methods below.
        rules = StorageHandler.getInstance().getEventRulesStorage().getEventRules(propertyId,
                subject, trigger, "events");
        return rules;
    }

    /**
     * @param interface_id Property the device belongs to
     * @param d_name       Device id and attribute key
     * @param oldVal       Old value of the device parameter
     * @param newVal       New value of the device parameter
     * @description Handler method notifying the application of certain types of device messages
     */
    public void handleAbsoluteValueSensorMsg(String interface_id, String d_name, Double oldVal, Double newVal) {
        String trigger = null;

        Log.d(logTag, "handleAbsoluteValueSensorMsg(" + interface_id + ", " + d_name + ", oldState, " + newVal);

        // Double.equals treats NaN as equal to NaN and 0.0 as unequal to -0.0.
        if (newVal.equals(oldVal))
            return;

        // Example: 21.5 to 23.0 gives RAISE-TO. The else is reached when either value is NaN, or
        // for 0.0 against -0.0, where neither comparison holds.
        if (newVal > oldVal) {
            trigger = "RAISE-TO";
        } else if (newVal < oldVal) {
            trigger = "DROP-TO";
        } else {
            return;
        }

        List<EventRule> rules = findEventRules(interface_id, d_name, trigger);
        // One visitor serves every matching rule of this change.
        EventRulesVisitorForTrigger visitor = new EventRulesVisitorForTrigger(serialNumber, interface_id, d_name, oldVal, newVal);
        for (EventRule rule : rules) {
            if (false == rule.getActive())
                continue;

            String ruleText = rule.getRule();
            // Encoded and decoded with the same platform default charset.
            java.io.InputStream is = new ByteArrayInputStream(ruleText.getBytes());
            java.io.Reader reader = new InputStreamReader(is);

            ANTLRInputStream inputStream = null;
            try {
                inputStream = new ANTLRInputStream(reader);
            } catch (IOException e) {
                Log.e(logTag, "exception while processing the processing the rule, ex:" + e.getMessage());
                // An unreadable rule is skipped; the remaining rules still run.
                continue;
            }
            EventRulesLexer lexer = new EventRulesLexer(inputStream);
            CommonTokenStream tokenStream = new CommonTokenStream(lexer);
            EventRulesParser parser = new EventRulesParser(tokenStream);
            EventRulesParseErrorListener errorListener = new EventRulesParseErrorListener();
            parser.addErrorListener(errorListener);
            // Each rule is lexed and parsed from scratch on every matching change.
            EventRulesParser.ProgContext ctx = parser.prog();
            // A rule with any syntax error is logged and never visited.
            if (errorListener.IsSyntaxError()) {
                Log.e(logTag, "The rule has syntax error:" + ruleText);
                continue;
            }

            visitor.visit(ctx);
        }
    }

    /**
     * Both states must be JSON objects. Every key of the new state is paired with the same key of
     * the old state; a key missing from the old state is skipped and the other keys still run.
     */
    protected void handleDeviceStateChange(Device device,
                                           String oldState, String newState) {
        /**
         * This method gets called when external device status change happens.
         * Here, oldState is the previous device state and newState is the
         * current/new state of the device.
         * */
        Log.e(logTag, "Received a device status change message");
        try {
            JSONObject oldJson = new JSONObject(oldState);
            JSONObject newJson = new JSONObject(newState);
            String propertyId = device.getPropertyId();
            String deviceType = device.getDeviceType();
            String deviceId = device.getDeviceId();

            for (Iterator<?> iter = newJson.keys(); iter.hasNext(); ) {
                String key = (String) iter.next();
                if (!oldJson.has(key))
                    continue;
                Object obj = newJson.get(key);
                // Rule subjects are "<deviceId>.<key>", e.g. device "d1" with key "sw1" gives
                // "d1.sw1".
                String realKey = deviceId + "." + key;
                // Switch devices compare values as text, so 1 becomes "1".
                if (deviceType.contains("SWITCH")) {
                    String oldVal = oldJson.get(key) + "";
                    String newVal = newJson.get(key) + "";
                    handleSwitchMsg(propertyId, realKey, oldVal, newVal);
                } else {
                    // Other devices use only Boolean and numeric values; any number, including one
                    // that org.json reads as Integer or Long, is compared as a double.
                    if (obj instanceof Boolean) {
                        Boolean oldVal = ((Boolean) oldJson.get(key)).booleanValue();
                        Boolean newVal = ((Boolean) newJson.get(key)).booleanValue();
                        handleToggleValueSensorMsg(propertyId, realKey, oldVal, newVal);
                    } else if (obj instanceof Number) {
                        // If the old value is not numeric, getDouble throws and is caught below.
                        Double oldVal = oldJson.getDouble(key);
                        Double newVal = newJson.getDouble(key);
                        handleAbsoluteValueSensorMsg(propertyId, realKey, oldVal, newVal);
                    }
                }
            }
            // Sent once, after every key has been handled.
            ActionHandler.getInstance().sendMessage(serialNumber);
            // The returned rules are only logged here.
            List<TimedRule> timedRules = RulesViolationHandler.getInstance().
                    checkForViolation(device, oldState, newState);
            if ((null != timedRules) && (timedRules.size() > 0)) {
                Log.d(logTag, "Some schedule rules violations observed!, timedRules:" + timedRules);
            }
        } catch (JSONException e) {
            Log.e(logTag, "exception while processing the device state(s), ex:" + e.getMessage());
        } catch (Exception e) {
            // Also catches cast failures and errors from rule handling, logging them instead of
            // letting them escape to the executor.
            Log.e(logTag, "exception while processing the device state(s), ex:" + e.getMessage());
        }
    }

    public void handleSwitchMsg(String interface_id, String s_name, String oldVal, String newVal) {
        String trigger = null;

        Log.d(logTag, "handleSwitchMsg(" + interface_id + ", " + s_name + ", oldState, " + newVal);

        if (oldVal.equals(newVal))
            return;

        // Only "0" to "1" (SWITCH-ON) and "1" to "0" (SWITCH-OFF) fire rules; e.g. "1" to "2" or
        // "1.0" to "0" is ignored.
        if (oldVal.equals("0") && newVal.equals("1")) {
            trigger = "SWITCH-ON";
        } else if (oldVal.equals("1") && newVal.equals("0")) {
            trigger = "SWITCH-OFF";
        } else {
            return;
        }

        List<EventRule> rules = findEventRules(interface_id, s_name, trigger);
        EventRulesVisitorForTrigger visitor = new EventRulesVisitorForTrigger(serialNumber, interface_id, s_name, oldVal, newVal);
        for (EventRule rule : rules) {
            if (false == rule.getActive())
                continue;

            String ruleText = rule.getRule();
            java.io.InputStream is = new ByteArrayInputStream(ruleText.getBytes());
            java.io.Reader reader = new InputStreamReader(is);

            ANTLRInputStream inputStream = null;
            try {
                inputStream = new ANTLRInputStream(reader);
            } catch (IOException e) {
                Log.e(logTag, "exception while processing the processing the rule, ex:" + e.getMessage());
                continue;
            }
            EventRulesLexer lexer = new EventRulesLexer(inputStream);
            CommonTokenStream tokenStream = new CommonTokenStream(lexer);
            EventRulesParser parser = new EventRulesParser(tokenStream);
            EventRulesParseErrorListener errorListener = new EventRulesParseErrorListener();
            parser.addErrorListener(errorListener);
            EventRulesParser.ProgContext ctx = parser.prog();
            if (errorListener.IsSyntaxError()) {
                Log.e(logTag, "The rule has syntax error:" + ruleText);
                continue;
            }

            visitor.visit(ctx);
        }
    }

    /**
     * @param interface_id Property the device belongs to
     * @param d_name       Device id and attribute key
     * @param oldVal       Old value of the device parameter
     * @param newVal       New value of the device parameter
     * @description Handler method notifying the application of certain types of device messages
     */
    public void handleToggleValueSensorMsg(String interface_id, String d_name, Boolean oldVal, Boolean newVal) {

        String trigger = null;

        Log.d(logTag, "handleToggleValueSensorMsg(" + interface_id
                + "," + d_name + "," + oldVal + "," + newVal);

        if (newVal.equals(oldVal))
            return;

        if ((false == oldVal) && (true == newVal)) {
            trigger = "TOGGLE-HIGH";
        } else if ((true == oldVal) && (false == newVal)) {
            trigger = "TOGGLE-LOW";
        } else {
            return;
        }

        List<EventRule> rules = findEventRules(interface_id, d_name, trigger);
        Log.d(logTag, "EventRules found:" + rules);
        EventRulesVisitorForTrigger visitor = new EventRulesVisitorForTrigger(serialNumber, interface_id, d_name, oldVal, newVal);
        for (EventRule rule : rules) {
            if (false == rule.getActive())
                continue;

            String ruleText = rule.getRule();
            java.io.InputStream is = new ByteArrayInputStream(ruleText.getBytes());
            java.io.Reader reader = new InputStreamReader(is);

            ANTLRInputStream inputStream = null;
            try {
                inputStream = new ANTLRInputStream(reader);
            } catch (IOException e) {
                Log.e(logTag, "exception while processing the processing the rule, ex:" + e.getMessage());
                continue;
            }
            EventRulesLexer lexer = new EventRulesLexer(inputStream);
            CommonTokenStream tokenStream = new CommonTokenStream(lexer);
            EventRulesParser parser = new EventRulesParser(tokenStream);
            EventRulesParseErrorListener errorListener = new EventRulesParseErrorListener();
            parser.addErrorListener(errorListener);
            EventRulesParser.ProgContext ctx = parser.prog();
            if (errorListener.IsSyntaxError()) {
                Log.e(logTag, "The rule has syntax error:" + ruleText);
                continue;
            }

            visitor.visit(ctx);
        }
    }

    @Override
    public void run() {
        // Runs on the MessageHandler worker thread.
        handleDeviceStateChange(device, oldState, newState);
    }

}
