/*
 * Pushes and pulls event rules between local storage and a remote rules service through one POST
 * endpoint, in a plain form that carries rule text and a v2 form that carries a trigger and device
 * objects. The add, modify and delete methods send the batch held in rules, first given to the
 * constructor. The synch methods fetch the server list and compare it by ruleId with stored rules.
 * They then swap in three batches in turn and call the delete, modify and add pushes. Every
 * request needs a user id and token from UserManager, and each push retries by calling itself,
 * counting in the shared retryCount field.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.EventRule;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls on one instance share and overwrite rules, rulesById and retryCount, so each synch call
 * changes what a later push on the same instance will send.
 */
public class EventOperation {
    // Synch states: 0 = not yet synched, 1 = synched, 2 = pending deletion
    private List<EventRule> rules;
    /**
     * Local rules keyed by ruleId, filled by the synch methods. Each id the server also returns is
     * removed, so what remains after the comparison loop is the rules only the device has.
     */
    private HashMap<String, EventRule> rulesById;
    /**
     * Shared by every push method on this instance and reset before each synch batch. The check
     * retryCount++ < 5 passes for 0 through 4, so a batch gets at most five retries in total, not
     * five per call.
     */
    private int retryCount = 0;

    /**
     * The list is cast without checking its element type, so a non-EventRule element fails only
     * when a method reads it. The same list object is kept, so setSynchState calls change the
     * caller's rules.
     */
    public EventOperation(List<?> rules) {
        this.rules = (List<EventRule>) rules;
        rulesById = new HashMap<>();
    }

    /**
     * Used when a delete cannot reach the server. Each rule in the batch gets state 2, is switched
     * off and is written through addEventRule, so the next synch finds it pending deletion and
     * sends the delete again.
     */
    private void markRulesForDeletion() {
        for (EventRule rule : rules) {
            rule.setSynchState(2);
            rule.setActive(false);
            StorageHandler.getInstance().getEventRulesStorage().addEventRule(rule);
        }
    }

    /**
     * Compares the v2 fields by their text form. String.valueOf turns a null into "null", so two
     * nulls count as equal and nothing throws. Devices are compared through their JSON text, so
     * the same devices in another order count as different. Example: both triggers "T", devices
     * [a] against [a,b], gives true.
     */
    private boolean irRuleDiffers(EventRule local, EventRule remote) {
        return !String.valueOf(local.getTrigger()).equals(String.valueOf(remote.getTrigger()))
                || !String.valueOf(local.getDevices()).equals(String.valueOf(remote.getDevices()));
    }

    /**
     * Sends the whole batch with action ADD in the plain form. With no user id or token it returns
     * at once and leaves states unchanged. On a success response every rule gets state 1 and the
     * batch is saved. Otherwise it waits 500 ms and calls itself, so each retry nests one level
     * deeper.
     */
    public void addEvents() {
        try {
            String userId = UserManager.getInstance().getHandler().getUserId();
            String token = UserManager.getInstance().getHandler().getToken();
            if (userId == null || token == null) {
                return;
            }

            JSONObject requestData = new JSONObject();
            requestData.put("userId", userId);
            requestData.put("action", "ADD");
            requestData.put("token", token);
            JSONArray ruleList = new JSONArray();
            // Each rule becomes one JSON entry. An empty batch still sends a request with an empty
            // rules array.
            for (EventRule rule : rules) {
                JSONObject rulejs = new JSONObject();
                rulejs.put("propertyId", rule.getPropertyId());
                rulejs.put("rule", rule.getRule());
                rulejs.put("ruleId", rule.getRuleId());
                rulejs.put("ruleName", rule.getRuleName());
                rulejs.put("active", rule.getActive());
                ruleList.put(rulejs);
            }
            requestData.put("rules", ruleList);
            String response = RESTUtil.sendPostRequest("https://api.homecloud.example/rules/ruleevents", requestData.toString());
            // Success is a substring test on the raw body, so any response text containing
            // "success" counts.
            if (response.contains("success")) {
                for (EventRule rule : rules) {
                    rule.setSynchState(1);
                }
                // The states are set in memory first, then the whole batch is saved in one
                // updateEventRules call.
                StorageHandler.getInstance().getEventRulesStorage().updateEventRules(rules);
            } else {
                Thread.sleep(500);
                if (retryCount++ < 5) {
                    addEvents();
                }
            }
        } catch (Exception e) {
            // Any exception, from the request, the JSON building or the sleep, ends the call with
            // a log line and no state change.
            Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
        }
    }

    /**
     * Same flow as addEvents for v2 rules, sending trigger and deviceObjects in place of the rule
     * text. It shares retryCount with the other pushes, so retries already used on this instance
     * count here too unless the caller resets the field.
     */
    public void addIREvents() {
        try {
            String userId = UserManager.getInstance().getHandler().getUserId();
            String token = UserManager.getInstance().getHandler().getToken();
            if (userId == null || token == null) {
                return;
            }

            JSONObject requestData = new JSONObject();
            requestData.put("userId", userId);
            requestData.put("action", "ADD");
            requestData.put("token", token);
            // Only this field and the per-rule fields tell v2 requests apart from plain ones sent
            // to the same endpoint.
            requestData.put("version", "v2");
            JSONArray ruleList = new JSONArray();
            for (EventRule rule : rules) {
                JSONObject rulejs = new JSONObject();
                rulejs.put("propertyId", rule.getPropertyId());
                rulejs.put("trigger", rule.getTrigger());
                rulejs.put("deviceObjects", rule.getDevices());
                rulejs.put("ruleId", rule.getRuleId());
                rulejs.put("ruleName", rule.getRuleName());
                rulejs.put("active", rule.getActive());
                ruleList.put(rulejs);
            }
            requestData.put("rules", ruleList);
            String response = RESTUtil.sendPostRequest("https://api.homecloud.example/rules/ruleevents", requestData.toString());
            if (response.contains("success")) {
                for (EventRule rule : rules) {
                    rule.setSynchState(1);
                }
                StorageHandler.getInstance().getEventRulesStorage().updateEventRules(rules);
            } else {
                Thread.sleep(500);
                if (retryCount++ < 5) {
                    addIREvents();
                }
            }
        } catch (Exception e) {
            Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
        }
    }

    /**
     * Sends action DEL with only propertyId, rule and ruleId per rule. A success needs no local
     * change, because synchEvents has already removed these rules from storage. Without
     * credentials, after the last retry, or on any exception, the rules are written back as
     * pending deletion, so a later synch sends the delete again.
     */
    public void delEvents() {
        try {
            String userId = UserManager.getInstance().getHandler().getUserId();
            String token = UserManager.getInstance().getHandler().getToken();
            if (userId == null || token == null) {
                markRulesForDeletion();
                return;
            }

            JSONObject requestData = new JSONObject();
            requestData.put("userId", userId);
            requestData.put("action", "DEL");
            requestData.put("token", token);
            JSONArray ruleList = new JSONArray();
            for (EventRule rule : rules) {
                JSONObject rulejs = new JSONObject();
                rulejs.put("propertyId", rule.getPropertyId());
                rulejs.put("rule", rule.getRule());
                rulejs.put("ruleId", rule.getRuleId());
                ruleList.put(rulejs);
            }
            requestData.put("rules", ruleList);
            String response = RESTUtil.sendPostRequest("https://api.homecloud.example/rules/ruleevents", requestData.toString());
            // Unlike the add and modify pushes, only the failure path does any work here.
            if (!response.contains("success")) {
                Thread.sleep(500);
                if (retryCount++ < 5) {
                    delEvents();
                } else {
                    markRulesForDeletion();
                }
            }
        } catch (Exception e) {
            Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
            markRulesForDeletion();
        }
    }

    /**
     * v2 delete. It works like delEvents but sends only propertyId and ruleId per rule, adds
     * version v2, and falls back to markRulesForDeletion in the same three cases.
     */
    public void delIREvents() {
        try {
            String userId = UserManager.getInstance().getHandler().getUserId();
            String token = UserManager.getInstance().getHandler().getToken();
            if (userId == null || token == null) {
                markRulesForDeletion();
                return;
            }

            JSONObject requestData = new JSONObject();
            requestData.put("userId", userId);
            requestData.put("action", "DEL");
            requestData.put("token", token);
            requestData.put("version", "v2");
            JSONArray ruleList = new JSONArray();
            for (EventRule rule : rules) {
                JSONObject rulejs = new JSONObject();
                rulejs.put("propertyId", rule.getPropertyId());
                rulejs.put("ruleId", rule.getRuleId());
                ruleList.put(rulejs);
            }
            requestData.put("rules", ruleList);
            String response = RESTUtil.sendPostRequest("https://api.homecloud.example/rules/ruleevents", requestData.toString());
            if (!response.contains("success")) {
                Thread.sleep(500);
                if (retryCount++ < 5) {
                    delIREvents();
                } else {
                    markRulesForDeletion();
                }
            }
        } catch (Exception e) {
            Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
            markRulesForDeletion();
        }
    }

    /**
     * Marks the batch as not synched and saves it before any network step. A change made while
     * logged out, or one whose push fails, therefore stays at state 0, and a later synchEvents
     * picks it up as a modification or an addition. After a success response the states become 1
     * and are saved again.
     */
    public void modEvents() {
        try {
            // Example: an edited rule at state 1 is stored with state 0. If the server then
            // rejects it on every retry, it is still 0 when the retries run out.
            for (EventRule rule : rules) {
                rule.setSynchState(0);
            }
            StorageHandler.getInstance().getEventRulesStorage().updateEventRules(rules);
            String userId = UserManager.getInstance().getHandler().getUserId();
            String token = UserManager.getInstance().getHandler().getToken();

            if (userId == null || token == null) {
                return;
            }
            JSONObject requestData = new JSONObject();
            requestData.put("userId", userId);
            requestData.put("action", "MOD");
            requestData.put("token", token);
            JSONArray ruleList = new JSONArray();
            for (EventRule rule : rules) {
                JSONObject rulejs = new JSONObject();
                rulejs.put("propertyId", rule.getPropertyId());
                rulejs.put("rule", rule.getRule());
                rulejs.put("ruleId", rule.getRuleId());
                rulejs.put("ruleName", rule.getRuleName());
                rulejs.put("active", rule.getActive());
                ruleList.put(rulejs);
            }
            requestData.put("rules", ruleList);
            String response = RESTUtil.sendPostRequest("https://api.homecloud.example/rules/ruleevents", requestData.toString());
            if (response.contains("success")) {
                for (EventRule rule : rules) {
                    rule.setSynchState(1);
                }
                StorageHandler.getInstance().getEventRulesStorage().updateEventRules(rules);
            } else {
                Thread.sleep(500);
                if (retryCount++ < 5) {
                    modEvents();
                }
            }
        } catch (Exception e) {
            Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
        }
    }

    /**
     * v2 counterpart of modEvents, in the same order. State 0 is saved first, then the MOD request
     * goes out with trigger and deviceObjects, then state 1 is set on success.
     */
    public void modIREvents() {
        try {
            for (EventRule rule : rules) {
                rule.setSynchState(0);
            }
            StorageHandler.getInstance().getEventRulesStorage().updateEventRules(rules);
            String userId = UserManager.getInstance().getHandler().getUserId();
            String token = UserManager.getInstance().getHandler().getToken();

            if (userId == null || token == null) {
                return;
            }
            JSONObject requestData = new JSONObject();
            requestData.put("userId", userId);
            requestData.put("action", "MOD");
            requestData.put("token", token);
            requestData.put("version", "v2");
            JSONArray ruleList = new JSONArray();
            for (EventRule rule : rules) {
                JSONObject rulejs = new JSONObject();
                rulejs.put("propertyId", rule.getPropertyId());
                rulejs.put("trigger", rule.getTrigger());
                rulejs.put("deviceObjects", rule.getDevices());
                rulejs.put("ruleId", rule.getRuleId());
                rulejs.put("ruleName", rule.getRuleName());
                rulejs.put("active", rule.getActive());
                ruleList.put(rulejs);
            }
            requestData.put("rules", ruleList);
            String response = RESTUtil.sendPostRequest("https://api.homecloud.example/rules/ruleevents", requestData.toString());
            if (response.contains("success")) {
                for (EventRule rule : rules) {
                    rule.setSynchState(1);
                }
                StorageHandler.getInstance().getEventRulesStorage().updateEventRules(rules);
            } else {
                Thread.sleep(500);
                if (retryCount++ < 5) {
                    modIREvents();
                }
            }
        } catch (Exception e) {
            Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
        }
    }


    /**
     * Fetches the plain rules for the property stored under "myhome" and writes each one through
     * addEventRule with state 1. It does not compare them with local rules, push anything, or
     * touch rules, rulesById or retryCount.
     */
    public void pullEvents() {
        try {
            String userId = UserManager.getInstance().getHandler().getUserId();
            String token = UserManager.getInstance().getHandler().getToken();
            if (userId == null || token == null) {
                return;
            }
            // The property id is read from local storage, so the request covers only that
            // property.
            String propertyId = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId();
            JSONObject requestData = new JSONObject();
            requestData.put("userId", userId);
            requestData.put("action", "GET");
            requestData.put("token", token);
            requestData.put("propertyId", propertyId);

            String response = RESTUtil.sendPostRequest("https://api.homecloud.example/rules/ruleevents", requestData.toString());

            // An empty body ends the call without a log line.
            if (response.isEmpty()) {
                return;
            }
            // isNull is true when conresult is missing or JSON null, so only a response that
            // carries a real conresult value stops here. A body that is not JSON throws and is
            // logged by the outer catch.
            if (!new JSONObject(response).isNull("conresult")) {
                Log.e("synch", "connection not availble");
                return;
            }

            // Errors while reading the rule list go to this inner catch. Rules stored before the
            // failing entry stay stored, and the later ones are skipped.
            try {
                JSONObject responseObj = new JSONObject(response);

                // The plain form nests its list under details.eventRules, while the v2 form reads
                // eventRulesV2 from the top level.
                JSONArray details = responseObj.getJSONObject("details").getJSONArray("eventRules");

                for (int i = 0; i < details.length(); i++) {
                    EventRule rule = new EventRule();
                    rule.setPropertyId(((JSONObject) details.get(i)).getString("propertyId"));
                    rule.setActive(((JSONObject) details.get(i)).getBoolean("active"));
                    rule.setRule(((JSONObject) details.get(i)).getString("rule"));
                    rule.setRuleId(((JSONObject) details.get(i)).getString("ruleId"));
                    rule.setRuleName(((JSONObject) details.get(i)).getString("ruleName"));
                    rule.setSynchState(1);
                    StorageHandler.getInstance().getEventRulesStorage().addEventRule(rule);
                }
            } catch (Exception e) {
                Log.e("Sysncherror", e.getMessage());
            }
        } catch (Exception e) {
            Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
        }
    }

    /**
     * v2 counterpart of pullEvents. It sends the same request plus version v2, reads eventRulesV2,
     * and stores deviceObjects and trigger on each rule.
     */
    public void pullIREvents() {
        try {
            String userId = UserManager.getInstance().getHandler().getUserId();
            String token = UserManager.getInstance().getHandler().getToken();
            if (userId == null || token == null) {
                return;
            }
            String propertyId = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId();
            JSONObject requestData = new JSONObject();
            requestData.put("userId", userId);
            requestData.put("action", "GET");
            requestData.put("token", token);
            requestData.put("version", "v2");
            requestData.put("propertyId", propertyId);

            String response = RESTUtil.sendPostRequest("https://api.homecloud.example/rules/ruleevents", requestData.toString());

            if (response.isEmpty()) {
                return;
            }
            if (!new JSONObject(response).isNull("conresult")) {
                Log.e("synch", "connection not availble");
                return;
            }

            try {
                JSONObject responseObj = new JSONObject(response);

                JSONArray details = responseObj.getJSONArray("eventRulesV2");

                for (int i = 0; i < details.length(); i++) {
                    EventRule rule = new EventRule();
                    rule.setPropertyId(((JSONObject) details.get(i)).getString("propertyId"));
                    rule.setActive(((JSONObject) details.get(i)).getBoolean("active"));
                    rule.setDevices(((JSONObject) details.get(i)).getJSONArray("deviceObjects"));
                    rule.setTrigger(((JSONObject) details.get(i)).getString("trigger"));
                    rule.setRuleId(((JSONObject) details.get(i)).getString("ruleId"));
                    rule.setRuleName(((JSONObject) details.get(i)).getString("ruleName"));
                    rule.setSynchState(1);
                    StorageHandler.getInstance().getEventRulesStorage().addEventRule(rule);
                }
            } catch (Exception e) {
                Log.e("Sysncherror", e.getMessage());
            }
        } catch (Exception e) {
            Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
        }
    }

    /**
     * Two-way synch for plain rules. It fetches the server list and loads the property's local
     * rules into rulesById. Each server rule is sorted by the local rule with the same id, and
     * each local rule the server lacks is sorted by its state. A failure while parsing or storing
     * is logged by the inner catch and skips the batches not yet pushed.
     */
    public void synchEvents() {
        try {
            String userId = UserManager.getInstance().getHandler().getUserId();
            String token = UserManager.getInstance().getHandler().getToken();
            if (userId == null || token == null) {
                return;
            }
            String propertyId = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId();
            JSONObject requestData = new JSONObject();
            requestData.put("userId", userId);
            requestData.put("action", "GET");
            requestData.put("token", token);
            requestData.put("propertyId", propertyId);

            String response = RESTUtil.sendPostRequest("https://api.homecloud.example/rules/ruleevents", requestData.toString());

            if (response.isEmpty()) {
                return;
            }
            if (!new JSONObject(response).isNull("conresult")) {
                Log.e("synch", "connection not availble");
                return;
            }

            String storePropertyId = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId();
            for (EventRule rule : StorageHandler.getInstance().getEventRulesStorage().getEventRules(storePropertyId)) {
                // Only stored rules whose rule text is non-null, non-empty and has no "=" take
                // part. Others are neither pushed nor deleted here, and a server rule with the
                // same id is stored as if it were new.
                if (rule.getRule() != null && !rule.getRule().contains("=") && !rule.getRule().equals("")) {
                    rulesById.put(rule.getRuleId(), rule);
                }
            }

            try {
                JSONObject responseObj = new JSONObject(response);

                List<EventRule> syncData = new ArrayList<>();
                List<EventRule> addData = new ArrayList<>();
                List<EventRule> modData = new ArrayList<>();
                JSONArray details = responseObj.getJSONObject("details").getJSONArray("eventRules");

                for (int i = 0; i < details.length(); i++) {
                    String ruleId = ((JSONObject) details.get(i)).getString("ruleId");
                    EventRule rule = new EventRule();
                    rule.setPropertyId(((JSONObject) details.get(i)).getString("propertyId"));
                    rule.setActive(((JSONObject) details.get(i)).getBoolean("active"));
                    rule.setRule(((JSONObject) details.get(i)).getString("rule"));
                    rule.setRuleId(((JSONObject) details.get(i)).getString("ruleId"));
                    rule.setRuleName(((JSONObject) details.get(i)).getString("ruleName"));
                    // A server rule with no local match is stored as synched.
                    if (rulesById.get(ruleId) == null) {
                        rule.setSynchState(1);
                        StorageHandler.getInstance().getEventRulesStorage().addEventRule(rule);
                    } else if (rulesById.get(ruleId).getSynchState() == 2) {
                        syncData.add(rule);
                    } else if (rulesById.get(ruleId).getSynchState() == 1 && !rulesById.get(ruleId).getRule().equals(rule.getRule())) {
                        rule.setSynchState(1);
                        StorageHandler.getInstance().getEventRulesStorage().addEventRule(rule);
                    } else if (rulesById.get(ruleId).getSynchState() == 0 && !rulesById.get(ruleId).getRule().equals(rule.getRule())) {
                        modData.add(rulesById.get(ruleId));
                    }
                    // Removing each matched id leaves only local rules the server did not return.
                    if (rulesById.get(ruleId) != null)
                        rulesById.remove(ruleId);
                }
                // For rules only on the device, state 1 or 2 puts the rule in the delete batch,
                // which also removes it from storage. State 0 means it was never sent, so it joins
                // the add batch.
                for (String ruleId : rulesById.keySet()) {
                    if (rulesById.get(ruleId).getSynchState() == 2 || rulesById.get(ruleId).getSynchState() == 1) {
                        syncData.add(rulesById.get(ruleId));
                    }
                    if (rulesById.get(ruleId).getSynchState() == 0) {
                        addData.add(rulesById.get(ruleId));
                    }
                }

                // Deletions run first, then modifications, then additions. Each step reassigns
                // rules so the push method sees only its own batch, and gets its own retries.
                if (syncData.size() > 0) {
                    rules = syncData;
                    retryCount = 0;
                    // Local copies are deleted before the request. If delEvents fails, it writes
                    // them back with state 2, so the deletion is tried again on a later synch.
                    StorageHandler.getInstance().getEventRulesStorage().deleteEventRules(rules);
                    delEvents();
                }

                if (modData.size() > 0) {
                    rules = modData;
                    retryCount = 0;
                    modEvents();
                }

                if (addData.size() > 0) {
                    rules = addData;
                    retryCount = 0;
                    addEvents();
                }
            } catch (Exception e) {
                Log.e("Sysncherror", e.getMessage());
            }
        } catch (Exception e) {
            Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
        }
    }

    /**
     * v2 counterpart of synchEvents. It reads eventRulesV2, compares rules with irRuleDiffers in
     * place of the rule text, and calls the v2 pushes.
     */
    public void synchIREvents() {
        try {
            String userId = UserManager.getInstance().getHandler().getUserId();
            String token = UserManager.getInstance().getHandler().getToken();
            if (userId == null || token == null) {
                return;
            }
            String propertyId = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId();
            JSONObject requestData = new JSONObject();
            requestData.put("userId", userId);
            requestData.put("action", "GET");
            requestData.put("token", token);
            requestData.put("version", "v2");
            requestData.put("propertyId", propertyId);

            String response = RESTUtil.sendPostRequest("https://api.homecloud.example/rules/ruleevents", requestData.toString());

            if (response.isEmpty()) {
                return;
            }
            if (!new JSONObject(response).isNull("conresult")) {
                Log.e("synch", "connection not availble");
                return;
            }

            String storePropertyId = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId();
            for (EventRule rule : StorageHandler.getInstance().getEventRulesStorage().getEventRules(storePropertyId)) {
                // Stored rules with an empty device array are left out, so this pass neither
                // pushes nor deletes them.
                if (rule.getDevices().length() == 0) {
                    continue;
                }

                rulesById.put(rule.getRuleId(), rule);
            }

            try {
                JSONObject responseObj = new JSONObject(response);

                List<EventRule> syncData = new ArrayList<>();
                List<EventRule> addData = new ArrayList<>();
                List<EventRule> modData = new ArrayList<>();
                JSONArray details = responseObj.getJSONArray("eventRulesV2");

                for (int i = 0; i < details.length(); i++) {
                    String ruleId = ((JSONObject) details.get(i)).getString("ruleId");
                    EventRule rule = new EventRule();
                    rule.setPropertyId(((JSONObject) details.get(i)).getString("propertyId"));
                    rule.setActive(((JSONObject) details.get(i)).getBoolean("active"));
                    rule.setDevices(((JSONObject) details.get(i)).getJSONArray("deviceObjects"));
                    rule.setTrigger(((JSONObject) details.get(i)).getString("trigger"));
                    rule.setRuleId(((JSONObject) details.get(i)).getString("ruleId"));
                    rule.setRuleName(((JSONObject) details.get(i)).getString("ruleName"));
                    if (rulesById.get(ruleId) == null) {
                        rule.setSynchState(1);
                        StorageHandler.getInstance().getEventRulesStorage().addEventRule(rule);
                    } else if (rulesById.get(ruleId).getSynchState() == 2) {
                        syncData.add(rule);
                    } else if (rulesById.get(ruleId).getSynchState() == 1 && irRuleDiffers(rulesById.get(ruleId), rule)) {
                        rule.setSynchState(1);
                        StorageHandler.getInstance().getEventRulesStorage().addEventRule(rule);
                    } else if (rulesById.get(ruleId).getSynchState() == 0 && irRuleDiffers(rulesById.get(ruleId), rule)) {
                        modData.add(rulesById.get(ruleId));
                    }
                    if (rulesById.get(ruleId) != null)
                        rulesById.remove(ruleId);
                }
                // Same sorting of leftover local rules as in synchEvents: state 1 or 2 goes to
                // delete, state 0 goes to add.
                for (String ruleId : rulesById.keySet()) {
                    if (rulesById.get(ruleId).getSynchState() == 2 || rulesById.get(ruleId).getSynchState() == 1) {
                        syncData.add(rulesById.get(ruleId));
                    }
                    if (rulesById.get(ruleId).getSynchState() == 0) {
                        addData.add(rulesById.get(ruleId));
                    }
                }

                // Same order and batch swapping as in synchEvents. Rules are deleted locally
                // first, then deletes, modifications and additions are pushed, each with
                // retryCount reset to 0.
                if (syncData.size() > 0) {
                    rules = syncData;
                    retryCount = 0;
                    StorageHandler.getInstance().getEventRulesStorage().deleteEventRules(rules);
                    delIREvents();
                }

                if (modData.size() > 0) {
                    rules = modData;
                    retryCount = 0;
                    modIREvents();
                }

                if (addData.size() > 0) {
                    rules = addData;
                    retryCount = 0;
                    addIREvents();
                }
            } catch (Exception e) {
                Log.e("Sysncherror", e.getMessage());
            }
        } catch (Exception e) {
            Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
        }
    }


}
