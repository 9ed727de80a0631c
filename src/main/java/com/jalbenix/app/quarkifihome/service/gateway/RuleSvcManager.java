/*
 * Keeps the home-automation rules of one property in local storage and queues a background sync
 * job after each change. Creation methods build actions, event rules and timed rules as strings
 * from device ids, switch keys and scene device states. They store them, schedule timed rules
 * through TimedRulesHandler, then hand a RuleSynchJob to ActionExecutor. Lookup methods scan the
 * stored rules of the current property and cut the source sensor, switch or time out of rule ids
 * and rule text by tokenizing. Removal methods match action ids as substrings and either delete a
 * rule or rewrite its action list. A device-store listener registered by initialize clears scenes,
 * rules and actions of a deleted device, and propertyId, set by initialize or setPropId, scopes
 * all of this.
 */
package com.jalbenix.app.quarkifihome.service.gateway;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.cloudsvc.RuleSynchJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SceneSynchJob;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Action;
import com.jalbenix.app.quarkifihome.service.model.ActionExpression;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.model.EventRule;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.TimedRule;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.service.rulesvc.timedrules.TimedRulesHandler;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Until initialize or setPropId runs, propertyId is null, and that null is what new actions and
 * rules carry and what every lookup queries.
 */
public class RuleSvcManager {

    /**
     * Holds the removal listener that initialize creates and registers with DeviceStore.
     */
    private DeviceStoreListener listener;
    /**
     * Seeds the ids of env-follow timed rules. initialize sets it to the number of stored timed
     * rules, and each env-follow rule raises it by two.
     */
    private volatile  long ruleCounter = 0;
    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static RuleSvcManager instance = new RuleSvcManager();
    /**
     * Property that scopes every stored action and rule; null until initialize or setPropId
     * assigns it.
     */
    private String propertyId = null;


    private RuleSvcManager() {
    }

    public static RuleSvcManager getInstance() {
        return instance;
    }

    /**
     * Creates the selectable actions for a switch-type device, one set per key in its device-info
     * JSON, then stores them and queues an ADD sync. For device d1 with key k1 this gives ids
     * d1-k1-ON and d1-k1-OFF. A key containing dimmer instead gives seven actions, SET-0-TO-d1.k1
     * through SET-6-TO-d1.k1. If the device info fails to parse, keys is empty, and an empty list
     * is still stored and synced.
     */
    public void addActions(Device device) {
        // Uses contains, not equals, so any type string with SWITCH in it qualifies.
        if(!device.getDeviceType().contains("SWITCH")) {
            return;
        }
        List<String> keys = getDeviceInfoKeys(device);
        List<Action> actions = new ArrayList<>();
        for(String key : keys) {
            String actionIdOn = device.getDeviceId() + "-" + key + "-ON";
            String actionIdOff = device.getDeviceId() + "-" + key + "-OFF";
            if(key.contains("dimmer")) {
                // i runs from 0 to 6, giving seven levels; each id and its label differ only in
                // hyphens versus spaces.
                for(int i =0; i < 7;i++) {
                    String lblId =  "SET-" + i  + "-TO-" + device.getDeviceId() + "." + key;
                    String lblName =  "SET " + i  + " TO " + device.getDeviceId() + "." + key;
                    Action newAction = new Action(propertyId, device.getDeviceId(), lblId, lblId, lblName);
                    actions.add(newAction);
                }
            } else {
                String lblOn = "SWITCH-ON " + device.getDeviceId() + "." + key;
                String lblOff = "SWITCH-OFF " + device.getDeviceId() + "." + key;

                Action newActionOn = new Action(propertyId, device.getDeviceId(), actionIdOn, actionIdOn, lblOn);
                Action newActionOff = new Action(propertyId, device.getDeviceId(), actionIdOff, actionIdOff, lblOff);
                actions.add(newActionOn);
                actions.add(newActionOff);
            }
        }
        StorageHandler.getInstance().getActionsStorage().addActions(actions);
        // Added actions sync with ADD, while the rule-creation methods below mostly use SYNCH.
        final RuleSynchJob actionSynchJob = new RuleSynchJob(actions, "ADD", RuleSynchJob.TYPE.ACTION);
        ActionExecutor.execute(actionSynchJob);
    }

    /**
     * Binds a scene to a trigger: a switch turning on when type is SWITCH, otherwise a sensor
     * toggling high. createEventRule builds the rule from the scene's non-IR device states. Any
     * exception, including a device state that is not valid JSON, is logged and the rule is
     * dropped.
     */
    public void addAdvRule(String deviceId, String sensorId, String sceneId, String type) {
        try {
            long ruleId = System.currentTimeMillis();
            EventRule event = createEventRule(sceneId, deviceId + "." + sensorId, type);
            // null means no scene device produced an action, so neither storage nor sync is
            // touched.
            if(event == null) return;
            StorageHandler.getInstance().getEventRulesStorage().addEventRule(event);
            List<EventRule> events = new ArrayList<EventRule>();
            events.add(event);
            final RuleSynchJob eventSynchJob = new RuleSynchJob(events, "SYNCH", RuleSynchJob.TYPE.EVENT);
            ActionExecutor.execute(eventSynchJob);
        } catch(Exception ex) {
            Log.e("RuleSvcAddition", "error is scene rules" + ex.getMessage());
        }
    }

    /**
     * IR counterpart of addAdvRule. The rule carries the scene's IR-blaster devices as a JSON
     * array and is synced with SYNCHIR under the IREVENT type. Only type SWITCH gives a trigger
     * text; for any other type the rule text stays empty.
     */
    public void addAdvRuleIR(String deviceId, String sensorId, String sceneId, String type) {
        try {
            long ruleId = System.currentTimeMillis();
            EventRule event = createIrEventRule(sceneId, deviceId + "." + sensorId, type);
            if (event == null) return;
            StorageHandler.getInstance().getEventRulesStorage().addEventRule(event);
            List<EventRule> events = new ArrayList<EventRule>();
            events.add(event);
            final RuleSynchJob eventSynchJob = new RuleSynchJob(events, "SYNCHIR", RuleSynchJob.TYPE.IREVENT);
            ActionExecutor.execute(eventSynchJob);
        } catch (Exception ex) {
            Log.e("RuleSvcAddition", "error is scene rules" + ex.getMessage());
        }
    }


    /**
     * Turns a follow option chosen by its exact label text into a timed rule that switches on
     * deviceId-sensorId-ON. A label that matches no case leaves type at -1. Like the location and
     * Time Chooser options, such a label creates no rule.
     */
    public void addEnvFollowRule(String deviceId, String sensorId, String followlight, String srcId) {
        // Labels containing Select add nothing.
        if(followlight.contains("Select")) return;
        List<TimedRule> rules = new ArrayList<TimedRule>();
        String actionId = deviceId + "-" + sensorId + "-ON";
        TimedRule rule = null;
        long curTme = System.currentTimeMillis();


        int type = -1;
        switch (followlight) {
            case "Follow my location (Turn on when at home)":
                type = 1;
                break;
            case "Time Chooser":
                type = 4;
                break;
            case "Follow evening time(6PM - 11:30 PM)":
                type = 0;
                break;
            case "Follow sun set (6PM - 5AM)":
                type = 2;
                break;
            case "Follow leave for work time(7AM - 09:30 AM)":
                type = 3;
                break;
            case "Turn On for 1 Hour (Now)":
                type = 5;
                break;

        }
        // Types 1, 4 and -1 reach no assignment, so rule stays null and nothing is stored or
        // synced.
        switch (type) {
            case 0:
                String time = "18:00";
                // Each ++ runs separately, so the two id strings differ. With ruleCounter 3 and
                // curTme T, the first is rule-3T and the second rule-4T, and the counter ends at
                // 5.
                rule = new TimedRule(propertyId, "rule-" + (ruleCounter++) + curTme, "rule-" + (ruleCounter++) + curTme,
                        time, "1111111", 330, actionId, false, true);

                break;
            case 1: {
                // no timed rule for location following
            } break;

            case 2:
                String time1 = "18:00";
                rule = new TimedRule(propertyId, "rule-" + (ruleCounter++) + curTme, "rule-" + (ruleCounter++) + curTme,
                        time1, "1111111", 660, actionId, false, true);
                break;
            case 3:
                String time3 = "07:00";
                rule = new TimedRule(propertyId, "rule-" + (ruleCounter++) + curTme, "rule-" + (ruleCounter++) + curTme,
                        time3, "1111100", 150, actionId, false, true);
                break;


            case 5:
                // HOUR_OF_DAY gives 0 to 23; hour and minute come from two separate Calendar
                // reads.
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int mins = Calendar.getInstance().get(Calendar.MINUTE);

                String hr = "";
                String min = "";
                // The start lies two minutes ahead of now, with both parts padded to two digits.
                // For example, 14:37 gives "14:39" and 9:58 gives "10:00".
                if(mins >= 58) {
                    // Past 23:57 the hour wraps to 0, so 23:59 gives 00:01.
                    hour = (hour + 1) % 24;
                    mins = mins - 58;
                } else {
                    mins = mins + 2;
                }
                hr = hour + "";
                min = mins + "";
                if(hour < 10) {
                    hr = "0" + hr;
                }
                if(mins < 10) {
                    min = "0" + min;
                }
                String timeF = hr + ":" + min;
                // Same 1111111 string as case 0, but with 60 and the first boolean true, the same
                // flags addTimeRule passes.
                rule = new TimedRule(propertyId, "rule-" + (ruleCounter++) + curTme, "rule-" + (ruleCounter++) + curTme,
                        timeF, "1111111", 60, actionId, true, true);

                break;

        }

        // The rule is stored first, then scheduled through activateJobs, then queued for cloud
        // sync.
        if(rule!= null) {
            rules.add(rule);
            StorageHandler.getInstance().getTimedRulesStorage().addTimedRules(rules);
            Log.e("rulesvc", "rule added" + rule.getRuleName() + "--" + rule.getTime());
            TimedRulesHandler.getInstance().activateJobs(rules);

            // Env-follow rules sync with ADD, whereas addTimeRule and the scene time rules use
            // SYNCH.
            RuleSynchJob job = new RuleSynchJob(rules, "ADD", RuleSynchJob.TYPE.TIME);
            ActionExecutor.execute(job);
        }
    }

    /**
     * Schedules a scene at time for its devices whose type lacks SWITCH. Those devices and their
     * parsed states go into the rule as JSON, and the action text is empty. getSourceSceneTime and
     * removeSceneTimeRule find the rule by its id, sceneId-SCENEIR-userId. If no device qualifies
     * or a state fails to parse, nothing is stored.
     */
    public void addSceneIRTimeRule(String sceneId, String time) {


        long ruleTime = System.currentTimeMillis();
        String userId = UserManager.getInstance().getHandler().getUserId();
        // The first id string ends in the user id, so each user gets a separate id for the same
        // scene. The second string, sceneIdSCENEIR, has no hyphen before SCENEIR.
        TimedRule rule = new TimedRule(propertyId, sceneId + "-SCENEIR" + "-" + userId, sceneId + "SCENEIR",
                time, "1111111", 0, "", true, true);
        rule.setSynchState(0);
        JSONArray jsonArray = buildNonSwitchDevices(sceneId);
        // null covers both no qualifying device and a parse error inside buildNonSwitchDevices.
        if(jsonArray == null) return;

        rule.setDeviceObjects(jsonArray);
        List<TimedRule> rules = new ArrayList<TimedRule>();
        rules.add(rule);

        StorageHandler.getInstance().getTimedRulesStorage().addTimedRules(rules);
        Log.e("rulesvc", "rule added" + rule.getRuleName() + "--" + rule.getTime());
        TimedRulesHandler.getInstance().activateJobs(rules);

        RuleSynchJob job = new RuleSynchJob(rules, "SYNCHIR", RuleSynchJob.TYPE.IRTIME);
        ActionExecutor.execute(job);
    }

    /**
     * Schedules a scene at time, with its switch and dimmer states flattened into one action
     * expression by buildSceneTrigger. getSourceSceneTime and removeSceneTimeRule match the id
     * sceneId-SCENE-userId. Unlike the IR variant, an empty trigger does not stop the rule; it is
     * stored and scheduled with an empty action text.
     */
    public void addSceneTimeRule(String sceneId, String time) {
        long ruleId = System.currentTimeMillis();
        String userId = UserManager.getInstance().getHandler().getUserId();
        TimedRule rule = new TimedRule(propertyId, sceneId + "-SCENE" + "-" + userId, sceneId + "SCENE",
                time, "1111111", 0, buildSceneTrigger(sceneId), true, true);
        rule.setSynchState(0);
        List<TimedRule> rules = new ArrayList<TimedRule>();
        rules.add(rule);
        StorageHandler.getInstance().getTimedRulesStorage().addTimedRules(rules);
        Log.e("rulesvc", "rule added" + rule.getRuleName() + "--" + rule.getTime());
        TimedRulesHandler.getInstance().activateJobs(rules);

        RuleSynchJob job = new RuleSynchJob(rules, "SYNCH", RuleSynchJob.TYPE.TIME);
        ActionExecutor.execute(job);
    }




    /**
     * Makes a sensor toggling high switch on the main device's key. For device d1, key k1 and
     * sensor s2 the text is WHEN s2 TOGGLE-HIGH TRIGGER d1-k1-ON with id senrule-d1-k1-ON, so a
     * second call for the same key yields the same id. A null secSensor adds nothing.
     */
    public void addSensorFollowRule(String mainDeviceId, String mainDeviceSensor, String secSensor) {
        if(secSensor == null) return;
        long ruleId = System.currentTimeMillis();
        String actionId = mainDeviceId + "-" + mainDeviceSensor + "-ON";
        String rule = "WHEN " + secSensor + " TOGGLE-HIGH TRIGGER " + actionId;

        EventRule event = new EventRule(propertyId, "senrule-" + actionId, "senrule-" + actionId, rule, false);
        event.setSynchState(0);
        Log.e("rulemgr", "Adding rule " + rule);
        StorageHandler.getInstance().getEventRulesStorage().addEventRule(event);
        List<EventRule> events = new ArrayList<EventRule>();
        events.add(event);
        final RuleSynchJob eventSynchJob = new RuleSynchJob(events, "SYNCH", RuleSynchJob.TYPE.EVENT);
        ActionExecutor.execute(eventSynchJob);

    }

    /**
     * Makes the main key mirror another switch with two rules, one per state. Switching secSensor
     * on triggers d1-k1-ON, and switching it off triggers d1-k1-OFF. getSourceSwitch reads the
     * sensor back from the ON rule. Both rules are stored, then synced together in one job.
     */
    public void addSwitchFollowRule(String mainDeviceId, String mainDeviceSensor, String secSensor) {
        if(secSensor == null) return;
        String actionId = mainDeviceId + "-" + mainDeviceSensor + "-ON";
        String actionId2 = mainDeviceId + "-" + mainDeviceSensor + "-OFF";
        long ruleId = System.currentTimeMillis();
        String rule = "WHEN SWITCH-ON " + secSensor + " TRIGGER " + actionId;
        EventRule event = new EventRule(propertyId, "swrule-" + actionId, "swrule-" + actionId, rule, false);
        event.setSynchState(0);

        String rule2 = "WHEN SWITCH-OFF " + secSensor + " TRIGGER " + actionId2;
        EventRule event2 = new EventRule(propertyId, "swrule-" + actionId2, "swrule-" + actionId2, rule2, false);
        event2.setSynchState(0);

        Log.e("rulemgr", "Adding rule " + rule);
        Log.e("rulemgr", "Adding rule " + rule2);
        StorageHandler.getInstance().getEventRulesStorage().addEventRule(event);
        StorageHandler.getInstance().getEventRulesStorage().addEventRule(event2);
        List<EventRule> events = new ArrayList<EventRule>();
        events.add(event);
        events.add(event2);
        final RuleSynchJob eventSynchJob = new RuleSynchJob(events, "SYNCH", RuleSynchJob.TYPE.EVENT);
        ActionExecutor.execute(eventSynchJob);
    }


    /**
     * Builds the time as hr:min without padding, so 7 and 5 give 7:5, unlike the padded form built
     * in addEnvFollowRule. duration is passed through unchanged.
     */
    public void addTimeRule(String deviceId, String switchId, int hr, int min, int duration) {
        List<TimedRule> rules = new ArrayList<TimedRule>();
        String actionId = deviceId + "-" + switchId + "-ON";
        String time = hr + ":" + min;
        long ruleId = System.currentTimeMillis();
        // The id depends only on the target action, e.g. "trule-d1-k1-ON". Stored active, so the
        // activateJobs call below schedules it.
        TimedRule rule = new TimedRule(propertyId, "trule-" + actionId, "trule-" + actionId, time, "1111111", duration, actionId, true, true);
        rule.setSynchState(0);
        rules.add(rule);
        StorageHandler.getInstance().getTimedRulesStorage().addTimedRules(rules);
        Log.e("rulesvc", "rule added" + rule.getRuleName() + "--" + rule.getTime());
        TimedRulesHandler.getInstance().activateJobs(rules);

        RuleSynchJob job = new RuleSynchJob(rules, "SYNCH", RuleSynchJob.TYPE.TIME);
        ActionExecutor.execute(job);

    }

    /**
     * Finds the first stored scene rule whose id contains sceneId.deviceId.SCENE and returns the
     * text before its first dot. Ids ending in .SCENEIR match too. For ids built by
     * createEventRule, such as s1.d1.k1.SCENE, that text is the scene part, s1. Returns an empty
     * string when no rule matches.
     */
    public String getSourceAdvanced(String sceneId, String deviceId) {
        List<EventRule> rules = StorageHandler.getInstance().getEventRulesStorage().getEventRules(propertyId);
        List<EventRule> filRules = new ArrayList<>();
        for(EventRule rule : rules) {
            if(rule.getSynchState() == 2) continue;
            String ruleId = rule.getRuleId();
            if(!ruleId.contains(sceneId + "." + deviceId + ".SCENE")) {
                continue;
            }

            filRules.add(rule);

        }
        if(filRules.size() > 0) {
            String ruleId = filRules.get(0).getRuleId().trim();
            StringTokenizer str = new StringTokenizer(ruleId, ".");
            return str.nextToken();
        }
        return "";

    }

    /**
     * Recovers the trigger device and key of a scene from the first matching event rule id. For a
     * dotted id such as s1.d1.k1.SCENE, the second and third dot tokens give d1.k1. For a
     * hyphenated id such as s1-d1.k1, the part after the first hyphen is split on dots and its
     * first two tokens are joined, again giving d1.k1. Fewer tokens than that make nextToken throw
     * NoSuchElementException; no match gives an empty string.
     */
    public String getSourceScene(String sceneId) {
        List<EventRule> rules = StorageHandler.getInstance().getEventRulesStorage().getEventRules(propertyId);
        List<EventRule> filRules = new ArrayList<>();
        for(EventRule rule : rules) {
            if(rule.getSynchState() == 2) continue;
            String ruleId = rule.getRuleId();
            // A rule is kept if its id has the scene id followed by a dot or a hyphen. The dotted
            // form is checked first below, so an id holding both is split on dots.
            if(!ruleId.contains(sceneId + ".") &&
                    !ruleId.contains(sceneId + "-")) continue;
            filRules.add(rule);

        }
        if(filRules.size() > 0) {
            String ruleId = filRules.get(0).getRuleId();
            if(ruleId.contains(sceneId + ".")) {
                StringTokenizer str = new StringTokenizer(ruleId, ".");
                String source  = str.nextToken();
                source = str.nextToken();
                source = source + "." + str.nextToken();
                return source;
            } else if (ruleId.contains(sceneId + "-")) {
                StringTokenizer str = new StringTokenizer(ruleId, "-");
                String source = str.nextToken();
                source = str.nextToken();
                StringTokenizer str2 = new StringTokenizer(source, ".");
                source = str2.nextToken();
                source = source + "." + str2.nextToken();
                return source;
            }
        }
        return "";
    }

    /**
     * Returns the sensor of a scene's toggle rule. Among rules whose id contains sceneId. and
     * whose text contains TOGGLE, the first one's text is split on spaces and its second word is
     * returned. WHEN d2.s1 TOGGLE-HIGH TRIGGER d1-k1-ON gives d2.s1. No match gives an empty
     * string.
     */
    public String getSourceSceneSensor(String sceneId) {
        List<EventRule> rules = StorageHandler.getInstance().getEventRulesStorage().getEventRules(propertyId);
        List<EventRule> filRules = new ArrayList<>();
        for(EventRule rule : rules) {
            if(rule.getSynchState() == 2) continue;
            String ruleId = rule.getRuleId();
            if(!ruleId.contains(sceneId + ".")) continue;
            if(!rule.getRule().contains("TOGGLE")) continue;
            filRules.add(rule);
            continue;


        }
        if(filRules.size() > 0) {
            String ruleId = filRules.get(0).getRule().trim();
            StringTokenizer str = new StringTokenizer(ruleId, " ");
            String source = str.nextToken();
            source = str.nextToken();
            return source;
        }
        return "";
    }

    /**
     * Returns the stored time string of the first timed rule whose id contains sceneId-SCENE,
     * which covers both the switch and the IR scene rules. Returns Not Scheduled when there is no
     * such rule.
     */
    public String getSourceSceneTime(String sceneId) {
        List<TimedRule> rules = StorageHandler.getInstance().getTimedRulesStorage().getTimedRules(propertyId);
        List<TimedRule> filRules = new ArrayList<>();
        for(TimedRule rule : rules) {
            if(rule.getSynchState() == 2) continue;
            String ruleId = rule.getRuleId();
            if(!ruleId.contains(sceneId + "-SCENE")) continue;
            filRules.add(rule);

        }
        if(filRules.size() > 0) {
            return filRules.get(0).getTime();
        }
        return "Not Scheduled";
    }

    /**
     * Finds a toggle rule whose text names this switch's ON or OFF action and returns the second
     * word of its text. WHEN s2 TOGGLE-HIGH TRIGGER d1-k1-ON gives s2. No match gives an empty
     * string.
     */
    public String getSourceSensor(String deviceId, String switchId) {
        List<EventRule> rules = StorageHandler.getInstance().getEventRulesStorage().getEventRules(propertyId);
        List<EventRule> filRules = new ArrayList<>();
        String actionId = deviceId + "-" + switchId + "-ON";
        String actionId2 = deviceId + "-" + switchId + "-OFF";

        for(EventRule rule : rules) {
            if(rule.getSynchState() == 2) continue;
            String ruleId = rule.getRule();
            if(!ruleId.contains(actionId) &&
                    !ruleId.contains(actionId2)) {
                continue;
            }
            if(!rule.getRule().contains("TOGGLE")) continue;
            filRules.add(rule);
            continue;


        }
        if(filRules.size() > 0) {
            String ruleId = filRules.get(0).getRule().trim();
            StringTokenizer str = new StringTokenizer(ruleId, " ");
            String source = str.nextToken();
            source = str.nextToken();
            return source;
        }
        return "";
    }

    /**
     * Finds the switch-follow rule for this switch and returns its third word. WHEN SWITCH-ON
     * d2.k2 TRIGGER d1-k1-ON gives d2.k2. Scene rules are excluded by their id, and only text
     * containing SWITCH-ON qualifies, so the OFF rule of a pair is never the one read.
     */
    public String getSourceSwitch(String deviceId, String switchId) {
        List<EventRule> rules = StorageHandler.getInstance().getEventRulesStorage().getEventRules(propertyId);
        List<EventRule> filRules = new ArrayList<>();
        String actionId = deviceId + "-" + switchId + "-ON";
        String actionId2 = deviceId + "-" + switchId + "-OFF";

        for(EventRule rule : rules) {
            if(rule.getSynchState() == 2) continue;
            String ruleId = rule.getRule();
            if(!ruleId.contains(actionId) &&
            !ruleId.contains(actionId2)) {
                continue;
            }
            if(!rule.getRule().contains("SWITCH-ON") ) continue;
            if(rule.getRuleId().contains("SCENE")) continue;
            filRules.add(rule);
        }
        if(filRules.size() > 0) {
            String ruleId = filRules.get(0).getRule().trim();
            StringTokenizer str = new StringTokenizer(ruleId, " ");
            String source = str.nextToken();
            source = str.nextToken();
            source = str.nextToken();
            return source;
        }
        return "";
    }

    /**
     * Returns the first non-scene timed rule with any action id containing deviceId-switchId, so
     * d1-k1 matches the action d1-k1-ON. Returns null when none matches. The rule is returned as
     * read, without changes.
     */
    public TimedRule getSourceSwitchTime(String deviceId, String switchId) {
        List<TimedRule> rules = StorageHandler.getInstance().getTimedRulesStorage().getTimedRules(propertyId);
        List<TimedRule> filRules = new ArrayList<>();
        String actionId = deviceId + "-" + switchId;
        for(TimedRule rule : rules) {
            if(rule.getSynchState() == 2) continue;
            ActionExpression expr = rule.getActionExpression();
            List<String> currentActions = expr.getActionIds();
            List<String> actionsToRemove = new ArrayList<>();
            for(String action : currentActions) {
                if(action.contains(actionId)) {
                    actionsToRemove.add(action);
                }
            }
            if(actionsToRemove.size() > 0) {
                // Scene timed rules also carry device actions, so they are skipped here.
                if(rule.getRuleId().contains("SCENE")) continue;
                filRules.add(rule);
            }
        }
        if(filRules.size() > 0) {
            return filRules.get(0);
        }
        return null;
    }

    /**
     * Registers a new removal listener with DeviceStore on each call, then resolves the property.
     * A stored property named myhome supplies the id; if none is stored, the literal myhome is
     * used. ruleCounter then restarts from the number of timed rules of that property.
     */
    public void initialize() {
        listener = new DeviceRemovalListener();
        DeviceStore.getInstance().addListener(listener);

        Property prop = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome");
        if(prop == null) {
            propertyId = "myhome";
        } else {
            propertyId = prop.getPropertyId();
        }
        List<TimedRule> timedRules = StorageHandler.getInstance().getTimedRulesStorage().getAllTimedRules(propertyId);
        List<EventRule> rules = StorageHandler.getInstance().getEventRulesStorage().getAllEventRules(propertyId);
        int evtrules = StorageHandler.getInstance().getEventRulesStorage().getEventRules(propertyId).size();
        int timerules = StorageHandler.getInstance().getTimedRulesStorage().getTimedRules(propertyId).size();
        // Only this count is carried forward; with 4 stored timed rules, the next env-follow rule
        // uses 4 and 5.
        ruleCounter = timerules;

    }
    /**
     * Clears event rules tied to one key of a device, passing the action form d1-k1 and the dotted
     * form d1.k1 to removeEventRulesByAction. A rule whose text has a space then d1.k1 is deleted
     * whole. A rule that only triggers d1-k1 actions loses those actions and is deleted once none
     * remain.
     */
    public void removeAllRules(String deviceId, String switchId) {
        String actionId = deviceId + "-" + switchId;
        String actionId2 = deviceId + "." + switchId;
        removeEventRulesByAction(actionId, actionId2);
    }

    /**
     * In the first pass, rules with a space then d1. in their text are deleted, and rules
     * triggering d1- actions are trimmed.
     */
    public void removeDeviceRules(String deviceId) {
        removeEventRulesByAction(deviceId + "-", deviceId + ".");
        // "<device>." also matches the dimmer actions "SET-n-TO-<device>.<key>" and the IR scene
        // rules whose text is "<device>.<key>=1".
        removeEventRulesByAction(deviceId + ".", deviceId + ".");
    }

    /**
     * Strips every d1- or d1. action from timed rules; removeTimedRulesByAction decides whether a
     * rule is deleted or modified.
     */
    public void removeDeviceTimedRules(String deviceId) {
        removeTimedRulesByAction(deviceId  + "-", deviceId + ".");
    }

    /**
     * Deletes every event rule whose id contains deviceId followed by a dot, matching on the id
     * alone and not the rule text. IR scene rules go out as DELIR under IREVENT, and all others as
     * DEL under EVENT. Each group is deleted and synced only when non-empty.
     */
    public void removeEventRules(String deviceId) {
        List<EventRule> rules = StorageHandler.getInstance().getEventRulesStorage().getEventRules(propertyId);
        String deviceSrc = deviceId + ".";
        List<EventRule> rulesToRemove = new ArrayList<EventRule>();
        List<EventRule> rulesToRemoveIR = new ArrayList<EventRule>();
        for (EventRule rule : rules) {
            if(rule.getSynchState() == 2) continue;
            // SCENEIR is tested first so IR scene ids, which also hold the device prefix, land in
            // the IR list.
            if(rule.getRuleId().contains(deviceSrc) && rule.getRuleId().contains("SCENEIR")) {
                rulesToRemoveIR.add(rule);
            } else if (rule.getRuleId().contains(deviceSrc)) {
                Log.e("removeRule", "rule getting deleted" + rule.getRule());
                rulesToRemove.add(rule);
            }
        }
        if(rulesToRemove.size() > 0) {
            StorageHandler.getInstance().getEventRulesStorage().deleteEventRules(rulesToRemove);
            RuleSynchJob job = new RuleSynchJob(rulesToRemove, "DEL", RuleSynchJob.TYPE.EVENT);
            ActionExecutor.execute(job);
        }
        if(rulesToRemoveIR.size() > 0) {
            StorageHandler.getInstance().getEventRulesStorage().deleteEventRules(rulesToRemoveIR);
            RuleSynchJob job = new RuleSynchJob(rulesToRemoveIR, "DELIR", RuleSynchJob.TYPE.IREVENT);
            ActionExecutor.execute(job);
        }

    }

    /**
     * Deletes the scene's timed rules made by addSceneTimeRule and addSceneIRTimeRule. The
     * -SCENEIR test runs first because sceneId-SCENEIR also contains sceneId-SCENE. In the other
     * order, IR rules would take the plain TIME path.
     */
    public void removeSceneTimeRule(String sceneId) {

        List<TimedRule> rules = StorageHandler.getInstance().getTimedRulesStorage().getTimedRules(propertyId);
        List<TimedRule> rulesToRemove = new ArrayList<TimedRule>();
        List<TimedRule> rulesToRemoveIR = new ArrayList<TimedRule>();
        for (TimedRule rule : rules) {
            if(rule.getSynchState() == 2) continue;
            if(rule.getRuleId().contains(sceneId + "-SCENEIR")) {
                rulesToRemoveIR.add(rule);
            } else if (rule.getRuleId().contains(sceneId + "-SCENE")) {
                Log.e("removeRule", "rule getting deleted" + rule.getActionExpression().getActionIds());
                rulesToRemove.add(rule);
            }
        }
        if(rulesToRemove.size() > 0) {
            StorageHandler.getInstance().getTimedRulesStorage().deleteTimedRules(rulesToRemove);
            RuleSynchJob job = new RuleSynchJob(rulesToRemove, "DEL", RuleSynchJob.TYPE.TIME);
            ActionExecutor.execute(job);
        }
        if(rulesToRemoveIR.size() > 0) {
            StorageHandler.getInstance().getTimedRulesStorage().deleteTimedRules(rulesToRemoveIR);
            RuleSynchJob job = new RuleSynchJob(rulesToRemoveIR, "DELIR", RuleSynchJob.TYPE.IRTIME);
            ActionExecutor.execute(job);
        }

    }

    /**
     * Takes deviceId-actionToRemove action ids out of non-scene event rules. Take a rule with
     * actions d1-k1-ON and d2-k2-ON: removing k1 from d1 leaves d2-k2-ON, and the rule is updated
     * and synced as MOD. If no action remains, the rule is deleted and synced as DEL.
     */
    public void removeSpecificActionRules(String deviceId, String actionToRemove) {
        String actionStrRemove = deviceId + "-" + actionToRemove;
        List<EventRule> rules = StorageHandler.getInstance().getEventRulesStorage().getEventRules(propertyId);
        List<EventRule> rulesToRemove = new ArrayList<EventRule>();
        List<EventRule> rulesToModify = new ArrayList<EventRule>();
        for (EventRule rule : rules) {
            if(rule.getSynchState() == 2) continue;
            if(!rule.getRule().contains(actionStrRemove)) continue;
            if(rule.getRuleId().contains("SCENE")) continue;
            ActionExpression actions = rule.getActionExpression();
            List<String> currentActions = actions.getActionIds();
            //Remove all actions which matches the removed action
            List<String> actionsToRemove = new ArrayList<>();
            for(String action : currentActions) {
                if(action.contains(actionStrRemove)) {
                    actionsToRemove.add(action);
                }
            }
            // Matches are gathered first and removed afterwards, so currentActions is not changed
            // while it is being iterated.
            for (String action: actionsToRemove) {
                currentActions.remove(action);
            }
            rule.setActionExpression(actions);
            if(currentActions.size() > 0) {
                rulesToModify.add(rule);
            } else {
                rulesToRemove.add(rule);
            }
        }
        if (rulesToRemove.size() > 0) {
            StorageHandler.getInstance().getEventRulesStorage().deleteEventRules(rulesToRemove);
            RuleSynchJob job = new RuleSynchJob(rulesToRemove, "DEL", RuleSynchJob.TYPE.EVENT);
            ActionExecutor.execute(job);
        }

        if (rulesToModify.size() > 0) {
            StorageHandler.getInstance().getEventRulesStorage().updateEventRules(rulesToModify);
            RuleSynchJob job = new RuleSynchJob(rulesToModify, "MOD", RuleSynchJob.TYPE.EVENT);
            ActionExecutor.execute(job);
        }
    }

    /**
     * Deletes every non-scene timed rule that had at least one action id containing
     * deviceId-actionToRemove, even if other actions remain. Unlike removeTimedRulesByAction,
     * there is no MOD path here.
     */
    public void removeTimedRules(String deviceId, String actionToRemove) {
        String actionStrRemove = deviceId + "-" + actionToRemove;
        List<TimedRule> rules = StorageHandler.getInstance().getTimedRulesStorage().getTimedRules(propertyId);
        List<TimedRule> rulesToRemove = new ArrayList<TimedRule>();
        for (TimedRule rule : rules) {
            if(rule.getSynchState() == 2) continue;
            ActionExpression expr = rule.getActionExpression();
            List<String> currentActions = expr.getActionIds();
            List<String> actionsToRemove = new ArrayList<>();
            for(String action : currentActions) {
                if(action.contains(actionStrRemove)) {
                    actionsToRemove.add(action);
                }
            }
            for (String action: actionsToRemove) {
                currentActions.remove(action);
            }
            rule.setActionExpression(expr);
            if(actionsToRemove.size() > 0) {
                if(rule.getRuleId().contains("SCENE")) continue;
                Log.e("removeRule", "rule getting deleted" + expr.getActionIds());
                rulesToRemove.add(rule);
            }
        }
        if(rulesToRemove.size() > 0) {
            StorageHandler.getInstance().getTimedRulesStorage().deleteTimedRules(rulesToRemove);
            RuleSynchJob job = new RuleSynchJob(rulesToRemove, "DEL", RuleSynchJob.TYPE.TIME);
            ActionExecutor.execute(job);
        }

    }

    /**
     * The first call only records the id. A later call with a different id rewrites the propertyId
     * of every action, event rule and timed rule stored under the old id and updates them in
     * storage. No sync job is queued here, and passing the same id again changes nothing.
     */
    public void setPropId(String propertyId) {
        if(this.propertyId == null) {
            this.propertyId = propertyId;
            return;

        } else if (!this.propertyId.equals(propertyId)) {
            // Move all actions and rules of the previous property to the new one
            //Get all actions
            List<Device> devices = StorageHandler.getInstance().getDeviceStorage().getDevices();
            List<Action> allActions = new ArrayList<>();
            for (Device device : devices) {
                // Actions are fetched per stored device, so only actions of devices still in
                // device storage are moved.
                List<Action> actions = StorageHandler.getInstance().getActionsStorage().getActions(this.propertyId, device.getDeviceId());
                if (actions != null) {
                    allActions.addAll(actions);
                }

            }
            List<EventRule> eventRules = StorageHandler.getInstance().getEventRulesStorage().getEventRules(this.propertyId);
            List<TimedRule> timedRules = StorageHandler.getInstance().getTimedRulesStorage().getTimedRules(this.propertyId);
            for (Action action : allActions) {
                action.setPropertyId(propertyId);
            }
            // Actions are updated even when the list is empty; each rule list is updated only when
            // its query returned non-null.
            StorageHandler.getInstance().getActionsStorage().updateActions(allActions);
            if (eventRules != null) {
                for (EventRule rule : eventRules) {
                    rule.setPropertyId(propertyId);
                }
                StorageHandler.getInstance().getEventRulesStorage().updateEventRules(eventRules);
            }

            if (timedRules != null) {
                for (TimedRule tRule : timedRules) {
                    tRule.setPropertyId(propertyId);
                }
                StorageHandler.getInstance().getTimedRulesStorage().updateTimedRules(timedRules);

            }
        }
            // Assigned last, so every query above still reads the old property.
            this.propertyId = propertyId;
    }

    /**
     * Strips actions for one device key, in the d1-k1 or d1.k1 form, from timed rules. Through
     * removeTimedRulesByAction this can modify or delete rules.
     */
    public void updateTimedRules(String deviceId, String actionToRemove) {
        removeTimedRulesByAction(deviceId + "-" + actionToRemove, deviceId + "." + actionToRemove);

    }

    /**
     * Builds the IR scene rule for one trigger. Each IR-blaster scene device that is not excluded
     * adds its id and parsed state to a JSON array. For type SWITCH and trigger d1.k1, the rule
     * text is d1.k1=1. Returns null when no device qualifies, and throws JSONException if a stored
     * state is not valid JSON. The id s1.d1.k1.SCENEIR is what removeEventRules and the scene
     * lookups match.
     */
    private EventRule createIrEventRule(String sceneId, String sensorId, String type) throws JSONException{
        List<Device> devices = StorageHandler.getInstance().getSceneStorage().getDevices(sceneId);
        List<String> actions = new ArrayList<String>();
        String rule = "";

        if (type.equals("SWITCH")) {

            rule =  sensorId + "=1";

        }

        JSONArray devArray = new JSONArray();
        for (Device device : devices) {



            // Excluded devices are skipped first; only IRBLAST types are kept, the reverse of the
            // filter in createEventRule.
            if(device.isExcludeScene()) continue;
            if(!device.getDeviceType().contains("IRBLAST")) continue;
            JSONObject obj = new JSONObject(device.getDeviceState());
                    JSONObject devObj = new JSONObject();
                    devObj.put("deviceId", device.getDeviceId());
                    devObj.put("deviceState", obj);
                    devArray.put(devObj);
        }

        if (devArray.length() == 0) {
            return null;
        }
        long currentTimeStamp = System.currentTimeMillis();
        EventRule event = new EventRule(propertyId, sceneId + "." + sensorId + ".SCENEIR", sceneId +"." + sensorId + ".SCENEIR", rule, true);
        // The trigger gets the same text as the rule, so for a non-SWITCH type both are empty.
        event.setTrigger(rule);
        event.setDevices(devArray);
        Log.e("RuleSvc", "created rule as " + rule);
        event.setSynchState(0);
        return event;

    }

    /**
     * Builds a scene event rule: a trigger prefix followed by every key of every included non-IR
     * device state, joined with AND. A dimmer key becomes SET-value-TO-device.key, a value of 0
     * becomes device-key-OFF, and anything else device-key-ON. For trigger d1.k1 and device d2
     * with state k2=1, k3=0, the text is WHEN SWITCH-ON d1.k1 TRIGGER d2-k2-ON AND d2-k3-OFF.
     * Returns null when no key was appended.
     */
    private EventRule createEventRule(String sceneId, String sensorId, String type) throws JSONException{
        List<Device> devices = StorageHandler.getInstance().getSceneStorage().getDevices(sceneId);
        List<String> actions = new ArrayList<String>();
        String rule = "";
        if (type.equals("SWITCH")) {
            rule = "WHEN SWITCH-ON " + sensorId + " TRIGGER ";
        } else {
            rule = "WHEN " + sensorId + " TOGGLE-HIGH TRIGGER ";
        }
        String rulePrefix = rule;
        int currentActionIndex = 1;
        String actionSeperator = " AND ";

        boolean toSeperate = false;
        for (Device device : devices) {
            if(device.isExcludeScene()) continue;;

            // IR blasters go to createIrEventRule instead, so one scene can yield both a SCENE and
            // a SCENEIR rule for the same trigger.
            if(device.getDeviceType().contains("IRBLAST")) continue;
            JSONObject obj = new JSONObject(device.getDeviceState());

            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // The separator goes before every key after the first, so the text never ends in
                // AND.
                if (toSeperate) {
                    rule += actionSeperator;
                }
                // Dimmer pieces begin with their own space, so they follow the prefix or separator
                // with a double space.
                if(key.contains("dimmer")) {
                    rule += " SET-" + obj.getString(key) + "-TO-" + device.getDeviceId() + "." + key;
                } else {
                    // Only the exact string 0 means off; any other value, such as 00 or false,
                    // gives ON.
                    if (obj.getString(key).equals("0")) {
                        //Generate Action
                        rule += device.getDeviceId() + "-" + key + "-OFF";
                    } else {
                        rule += device.getDeviceId() + "-" + key + "-ON";

                    }
                }

                // currentActionIndex starts at 1 and only grows, so toSeperate becomes true once
                // the first key is written.
                currentActionIndex++;
                if (currentActionIndex != 0) {
                    toSeperate = true;
                }
            }

        }
        // no action was appended to the trigger prefix
        if(rule.equals(rulePrefix)) {
            return null;
        }
        long currentTimeStamp = System.currentTimeMillis();
        EventRule event = new EventRule(propertyId, sceneId + "." + sensorId + ".SCENE", sceneId +"." + sensorId + ".SCENE", rule, true);
        Log.e("RuleSvc", "created rule as " + rule);
        event.setSynchState(0);
        return event;

    }




    /**
     * Flattens a scene into the same AND-joined action text as createEventRule, but with no
     * trigger prefix and with IR-blaster devices included. Any failure, such as a state that does
     * not parse, is logged and yields an empty string rather than partial text.
     */
    private String buildSceneTrigger(String sceneId) {
        String sceneTrigger = "";
        try {
            List<Device> devices = StorageHandler.getInstance().getSceneStorage().getDevices(sceneId);
            List<String> actions = new ArrayList<String>();
            int currentActionIndex = 1;
            String actionSeperator = " AND ";
            boolean toSeperate = false;
            for (Device device : devices) {
                if(device.isExcludeScene()) continue;;
                JSONObject obj = new JSONObject(device.getDeviceState());
                Iterator<String> iter = obj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (toSeperate) {
                        sceneTrigger += actionSeperator;
                    }
                    if(key.contains("dimmer")) {
                        sceneTrigger += " SET-"  + obj.getString(key) + "-TO-" + device.getDeviceId() + "." + key;
                    } else {
                        if (obj.getString(key).equals("0")) {
                            //Generate Action
                            sceneTrigger += device.getDeviceId() + "-" + key + "-OFF";
                        } else {
                            sceneTrigger += device.getDeviceId() + "-" + key + "-ON";

                        }
                    }

                    currentActionIndex++;
                    if (currentActionIndex != 0) {
                        toSeperate = true;
                    }
                }

            }
        } catch (Exception ex) {
            Log.e("Rulecrate", "scene trigger" + ex.getMessage());
            sceneTrigger = "";
        }
        if(!sceneTrigger.isEmpty()) {
            return sceneTrigger;
        }
        return "";
    }

    /**
     * Collects every included scene device whose type lacks SWITCH as an object holding deviceId
     * and its parsed deviceState. Returns null both when no device qualifies and when anything
     * throws, so the caller cannot tell the two apart.
     */
    private JSONArray buildNonSwitchDevices(String sceneId) {
        JSONArray devArray = null;
        try {
            List<Device> devices = StorageHandler.getInstance().getSceneStorage().getDevices(sceneId);
            List<String> actions = new ArrayList<String>();
            devArray = new JSONArray();
            for (Device device : devices) {
                if(device.isExcludeScene()) continue;;
                // Uses contains, so IR blasters and any other type without SWITCH in it are kept.
                if(device.getDeviceType().contains("SWITCH")) continue;
                JSONObject obj = new JSONObject(device.getDeviceState());
                JSONObject devObj = new JSONObject();
                devObj.put("deviceId", device.getDeviceId());
                devObj.put("deviceState", obj);
                devArray.put(devObj);
            }

            if(devArray.length() ==  0) {
                return null;
            }


        } catch (Exception ex) {
            Log.e("Rulecrate", "scene trigger" + ex.getMessage());
            return null;
        }
        return devArray;
    }

    /**
     * Finds the action ids in each timed rule that contain either pattern. A scene rule, with
     * SCENE in its id, loses those actions and is updated as MOD while any remain, or deleted once
     * empty. Any other rule with a match is deleted outright. All deletions go out as one DEL job
     * and all updates as one MOD job.
     */
    private void removeTimedRulesByAction(String actionToRemove, String actionToRemove2) {
        List<TimedRule> rules = StorageHandler.getInstance().getTimedRulesStorage().getTimedRules(propertyId);
        List<TimedRule> rulesToRemove = new ArrayList<TimedRule>();
        List<TimedRule> rulesToModify = new ArrayList<TimedRule>();

        for (TimedRule rule : rules) {

            if(rule.getSynchState() == 2) continue;
            ActionExpression expr = rule.getActionExpression();
            List<String> currentActions = expr.getActionIds();
            List<String> actionsToRemove = new ArrayList<>();
            for(String action : currentActions) {
                if(action.contains(actionToRemove) || action.contains(actionToRemove2)) {
                    actionsToRemove.add(action);
                }
            }
            // Rules with no matching action are left as they are and not saved again.
            if(actionsToRemove.size() > 0) {
                if(rule.getRuleId().contains("SCENE")) {
                    Log.e("removeRule", "rule getting modified" + rule.getRule());
                    for (String action: actionsToRemove) {
                        currentActions.remove(action);
                    }
                    if (currentActions.size() > 0) {
                        rule.setActionExpression(expr);
                        rulesToModify.add(rule);
                } else {
                        rulesToRemove.add(rule);
                }
              // Skips the non-scene path, so a scene rule never lands in both lists.
              continue;
                }
                Log.e("removeRule", "rule getting deleted" + rule.getActionExpression().getActionIds());
                for (String action: actionsToRemove) {
                    currentActions.remove(action);
                }
                rulesToRemove.add(rule);
            }
        }
        if(rulesToRemove.size() > 0) {
            StorageHandler.getInstance().getTimedRulesStorage().deleteTimedRules(rulesToRemove);
            RuleSynchJob job = new RuleSynchJob(rulesToRemove, "DEL", RuleSynchJob.TYPE.TIME);
            ActionExecutor.execute(job);
        }

        if(rulesToModify.size() > 0) {
            StorageHandler.getInstance().getTimedRulesStorage().updateTimedRules(rulesToModify);
            RuleSynchJob job = new RuleSynchJob(rulesToModify, "MOD", RuleSynchJob.TYPE.TIME);
            ActionExecutor.execute(job);
        }
    }

    /**
     * A rule whose text has a space followed by actionToRemove2 is deleted whole. This covers the
     * trigger words in WHEN SWITCH-ON d1.k1 and in WHEN d1.k1 TOGGLE-HIGH. Otherwise, if the text
     * contains actionToRemove, only matching action ids are stripped, and the rule is updated, or
     * deleted once empty. So with d1-k1 and d1.k1, WHEN s2 TOGGLE-HIGH TRIGGER d1-k1-ON AND
     * d2-k2-ON keeps its other actions.
     */
    private void removeEventRulesByAction(String actionToRemove, String actionToRemove2) {
        List<EventRule> rules = StorageHandler.getInstance().getEventRulesStorage().getEventRules(propertyId);
        List<EventRule> rulesToRemove = new ArrayList<EventRule>();
        List<EventRule> rulesToModify = new ArrayList<EventRule>();
        for (EventRule rule : rules) {
            if(rule.getSynchState() == 2) {
                continue;
            }
            if(rule.getRule().contains(" " + actionToRemove2)) {
                Log.e("removeeventRule", "rule getting deleted" + rule.getRule());
                rulesToRemove.add(rule);
            } else if(rule.getRule().contains(actionToRemove )) {
                ActionExpression actions = rule.getActionExpression();
                List<String> currentActions = actions.getActionIds();
                //Remove all actions which matches the removed action
                List<String> actionsToRemove = new ArrayList<>();
                for(String action : currentActions) {
                    if(action.contains(actionToRemove)) {
                        actionsToRemove.add(action);
                    }
                }
                for (String action: actionsToRemove) {
                    currentActions.remove(action);
                }
                rule.setActionExpression(actions);
                if(currentActions.size() > 0) {
                    rulesToModify.add(rule);
                } else {
                    rulesToRemove.add(rule);
                }

            }
        }
        if (rulesToRemove.size() > 0) {
            StorageHandler.getInstance().getEventRulesStorage().deleteEventRules(rulesToRemove);
            RuleSynchJob job = new RuleSynchJob(rulesToRemove, "DEL", RuleSynchJob.TYPE.EVENT);
            ActionExecutor.execute(job);
        }

        if (rulesToModify.size() > 0) {
            StorageHandler.getInstance().getEventRulesStorage().updateEventRules(rulesToModify);
            RuleSynchJob job = new RuleSynchJob(rulesToModify, "MOD", RuleSynchJob.TYPE.EVENT);
            ActionExecutor.execute(job);
        }

    }

    /**
     * Deletes every stored action of the device under the current property and queues a DEL sync
     * with the same list. The deletion listener calls it after all its rule passes.
     */
    private void removeDeviceActions(Device device) {
        List<Action> actions = StorageHandler.getInstance().getActionsStorage().getActions(propertyId, device.getDeviceId());
        StorageHandler.getInstance().getActionsStorage().deleteActions(actions);
        RuleSynchJob job = new RuleSynchJob(actions, "DEL", RuleSynchJob.TYPE.ACTION);
        ActionExecutor.execute(job);
    }
    /**
     * Ignores a null list and otherwise removes the first device whose id equals devId, by index.
     * It then sets sync state 0 on every remaining device, the same state new rules get before
     * their sync job.
     */
    private void removeDeviceFromScenes(List<Device> scene, String devId) {
        if(scene == null) return;
        int i =-1;
        int j =0;
        for(Device dev : scene) {
            if(dev.getDeviceId().equals(devId)) {
                i = j;
                break;
            }
            j++;
        }
        if(i != -1) {
            scene.remove(i);
        }
        for(Device dev : scene) {
            dev.setSynchState(0);
        }

    }

    /**
     * Returns the top-level keys of the device's info JSON, which supply the keys used in action
     * ids; returns an empty list when the info fails to parse.
     */
    private List<String> getDeviceInfoKeys(Device device) {
        String deviceInfo = device.getDeviceInfo();
        List<String> keys = new ArrayList<>();
        try {
            JSONObject jObj = new JSONObject(deviceInfo);
            Iterator<String> it = jObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                keys.add(key);

            }
        } catch (Exception ex) {
            Log.e("RuleMgr", "FAiled to parse device state");
        }
        return keys;
    }

    /**
     * Reacts only to device deletion; all other store events are ignored. As an inner class it
     * calls the manager's private helpers directly.
     */
    private class DeviceRemovalListener implements  DeviceStoreListener {

        @Override
        public void fireDeviceReady(Device device) {

        }

        @Override
        public void deviceAdded(Device device) {

        }

        @Override
        public void deviceDeleted(Device device) {
            // Every scene is cleaned and written back, including scenes that never held the
            // device, since removeDeviceFromScenes resets sync state on all their devices. One
            // SceneSynchJob follows, before any rule cleanup.
            List<String> scenes = StorageHandler.getInstance().getSceneInfoStorage().getScenes();
            for (String scene: scenes) {
                List<Device> devices = StorageHandler.getInstance().getSceneStorage().getDevices(scene);
                removeDeviceFromScenes(devices, device.getDeviceId());
                StorageHandler.getInstance().getSceneStorage().setDevices(scene, devices);
            }

            SceneSynchJob sceneJob = new SceneSynchJob("SYNCH");
            ActionExecutor.execute(sceneJob);
            // The device-wide passes run first on the whole device id. The per-key passes below then
            // catch rules that name "<device>-<key>" or "<device>.<key>".
            RuleSvcManager.getInstance().removeDeviceRules(device.getDeviceId());
            RuleSvcManager.getInstance().removeDeviceTimedRules(device.getDeviceId());

            // Keys come from the deleted device's info JSON, so a device whose info fails to parse
            // gets no per-key pass.
            List<String> keys = getDeviceInfoKeys(device);
            for (String key : keys) {
                RuleSvcManager.getInstance().removeAllRules(device.getDeviceId(), key);
                RuleSvcManager.getInstance().updateTimedRules(device.getDeviceId(), key);
            }
            // Actions go last, after every rule pass above has run.
            RuleSvcManager.getInstance().removeDeviceActions(device);
        }

        @Override
        public void deviceDetailsChanged(Device device) {

        }

        @Override
        public void deviceStateChanged(Device device, String entityId, String val) {

        }

        @Override
        public void deviceConnected(Device device) {

        }

        @Override
        public void deviceDisconnected(Device device) {

        }
    }
}
