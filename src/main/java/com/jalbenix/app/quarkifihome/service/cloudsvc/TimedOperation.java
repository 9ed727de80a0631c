/*
 * Keeps the timed rules stored on the device and the copies held by a remote rules service in
 * step, through one POST endpoint whose "action" field selects ADD, DEL, MOD or GET. The push
 * methods send the rules in the shared rules list, then either record the outcome in local storage
 * or call themselves again after a pause. The synch methods fetch the remote list, compare it with
 * the stored rules by rule id in rulesById, and sort each rule into a store, delete, update or add
 * batch. Each batch that is not empty is then assigned to rules, with retryCount reset, before the
 * matching push runs, so the push methods read whatever batch was set last. Times go to the
 * service in UTC "HH:mm" and are stored in the device's zone.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.TimedRule;
import com.jalbenix.app.quarkifihome.service.rulesvc.timedrules.TimedRulesHandler;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimedOperation {
	
	/**
	 * The batch the push methods send; it starts as the constructor's list and is replaced by each
	 * non-empty batch during a sync, so after a sync it holds the last batch pushed.
	 */
	private List<TimedRule>			rules;
	/**
	 * Stored rules keyed by rule id, filled by the synch methods; entries are removed as cloud
	 * rules match them. Nothing here clears the map, so entries left after a sync are still
	 * present if this instance syncs again.
	 */
	private HashMap<String, TimedRule> rulesById;
	private int retryCount = 0;
	
	/**
	 * The cast is unchecked, so a list holding other element types fails only when a loop reads an
	 * element as TimedRule; the caller's list object itself is kept and its rules are changed in
	 * place.
	 */
	public TimedOperation(List<?> ruleList){
		rules = (List<TimedRule>) ruleList;
		rulesById = new HashMap<String, TimedRule>();
	}

	/**
	 * Sets sync state 2 and inactive on every rule in the batch, then writes them back with
	 * addTimedRules, so a later sync sees state 2 and queues them for deletion again.
	 */
	private void markRulesForDeletion(){
		for(TimedRule rule: rules){
			rule.setSynchState(2);
			rule.setActive(false);
		}
		StorageHandler.getInstance().getTimedRulesStorage().addTimedRules(rules);
	}
	
	/**
	 * Sends the batch with action ADD; on a reply containing "success" every rule gets sync state
	 * 1 and is saved, otherwise it retries.
	 */
	public void addEvents() {

		try {

			String userId = UserManager.getInstance().getHandler()
					.getUserId();
			String token = UserManager.getInstance().getHandler()
					.getToken();

			// Without a user id and token the call returns before any post and leaves each rule's
			// stored sync state as it was, unlike the delete methods, which mark the rules.
			if (userId == null || token == null) {
				return;
			}

			JSONObject jsonOutgoing = new JSONObject();
			jsonOutgoing.put("userId", userId);
			jsonOutgoing.put("action", "ADD");
			jsonOutgoing.put("token", token);
			
			JSONObject jsonTemp;
			JSONArray jsonEvents = new JSONArray();
			for(TimedRule rule: rules){
				jsonTemp = new JSONObject();
				jsonTemp.put("propertyId", rule.getPropertyId());
				jsonTemp.put("period",     rule.getPeriod());
				// The stored local time is converted to UTC before sending, the inverse of the
				// toLocalTime step applied when rules are pulled.
				jsonTemp.put("time",       toUtcTime("",rule.getTime()));
				jsonTemp.put("days",  	   rule.getDays());
				jsonTemp.put("actionId",   rule.getRule());
				jsonTemp.put("ruleId",     rule.getRuleId());
				jsonTemp.put("ruleName",   rule.getRuleName());
				jsonTemp.put("active",   rule.getActive());
				jsonTemp.put("repeat",   rule.getRepeat());
	
				jsonEvents.put(jsonTemp);
			}
			
			jsonOutgoing.put("rules", jsonEvents);

			String result = RESTUtil.sendPostRequest(
					"https://api.smarthome.example/rules/ruletimed", jsonOutgoing.toString());
			// This is a substring test, so any reply text containing "success" counts as accepted,
			// whatever else it holds.
			if (result.contains("success")) {
				for(TimedRule rule: rules){
					rule.setSynchState(1);
				}
				StorageHandler.getInstance().getTimedRulesStorage().updateTimedRules(rules);
			}else{
				Thread.sleep(500);
				// retryCount is a field reset only before each sync batch, so with a start of 0 this allows 5
				// retries (6 posts) and 6 sleeps of 500 ms, up to 3 s blocking the calling thread.
				// Retries made here also count against later calls on the same instance.
				if(retryCount++<5) addEvents();
			}
				
		} catch (Exception e) {
			Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
		}
	}


	/**
	 * Matches addEvents except that it adds "version": "v2" and sends each rule's deviceObjects in
	 * place of actionId.
	 */
	public void addIREvents() {

		try {

			String userId = UserManager.getInstance().getHandler()
					.getUserId();
			String token = UserManager.getInstance().getHandler()
					.getToken();

			if (userId == null || token == null) {
				return;
			}

			JSONObject jsonOutgoing = new JSONObject();
			jsonOutgoing.put("userId", userId);
			jsonOutgoing.put("action", "ADD");
			jsonOutgoing.put("token", token);
			jsonOutgoing.put("version", "v2");
			
			JSONObject jsonTemp;
			JSONArray jsonEvents = new JSONArray();
			for(TimedRule rule: rules){
				jsonTemp = new JSONObject();
				jsonTemp.put("propertyId", rule.getPropertyId());
				jsonTemp.put("period",     rule.getPeriod());
				jsonTemp.put("time",       toUtcTime("",rule.getTime()));
				jsonTemp.put("days",  	   rule.getDays());
				jsonTemp.put("deviceObjects",   rule.getDeviceObjects());
				jsonTemp.put("ruleId",     rule.getRuleId());
				jsonTemp.put("ruleName",   rule.getRuleName());
				jsonTemp.put("active",   rule.getActive());
				jsonTemp.put("repeat",   rule.getRepeat());
	
				jsonEvents.put(jsonTemp);
			}
			
			jsonOutgoing.put("rules", jsonEvents);

			String result = RESTUtil.sendPostRequest(
					"https://api.smarthome.example/rules/ruletimed", jsonOutgoing.toString());
			if (result.contains("success")) {
				for(TimedRule rule: rules){
					rule.setSynchState(1);
				}
				StorageHandler.getInstance().getTimedRulesStorage().updateTimedRules(rules);
			}else{
				Thread.sleep(500);
				// Shares retryCount with every other push method on this instance, so retries
				// spent here shrink the budget left for the others.
				if(retryCount++<5) addIREvents();
			}
				
		} catch (Exception e) {
			Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
		}
	}

	/**
	 * Sends the batch with action DEL, carrying only the identifying fields and flags; period,
	 * time and days are not sent.
	 */
	public void delEvents() {

		try {

			String userId = UserManager.getInstance().getHandler()
					.getUserId();
			String token = UserManager.getInstance().getHandler()
					.getToken();

			// With no credentials the rules are marked locally instead, so the deletion stays
			// pending for a later sync.
			if (userId == null || token == null) {
				markRulesForDeletion();
				return;
			}

			JSONObject jsonOutgoing = new JSONObject();
			jsonOutgoing.put("userId", userId);
			jsonOutgoing.put("action", "DEL");
			jsonOutgoing.put("token", token);
			
			JSONObject jsonTemp;
			JSONArray jsonEvents = new JSONArray();
			for(TimedRule rule: rules){
				jsonTemp = new JSONObject();
				jsonTemp.put("propertyId", rule.getPropertyId());
				jsonTemp.put("actionId",   rule.getRule());
				jsonTemp.put("ruleId",     rule.getRuleId());
				jsonTemp.put("ruleName",   rule.getRuleName());
				jsonTemp.put("active",   rule.getActive());
				jsonTemp.put("repeat",   rule.getRepeat());
				
				jsonEvents.put(jsonTemp);
			}
			
			jsonOutgoing.put("rules", jsonEvents);	

			String result = RESTUtil.sendPostRequest(
					"https://api.smarthome.example/rules/ruletimed", jsonOutgoing.toString());

			// A successful reply changes nothing here; in the synch methods the rows are already
			// removed from storage before this method runs.
			if (!result.contains("success")) {
				Thread.sleep(500);
				// Once the shared budget is used up, the innermost call marks the rules; the outer
				// recursive calls then return without further work.
				if(retryCount++<5) delEvents();
				else{
					markRulesForDeletion();
				}
			}

				
		} catch (Exception e) {
			Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
			// Any exception, including a parse or network failure, also marks the rules, putting
			// them back in storage with state 2 until a later sync succeeds.
			markRulesForDeletion();
		}
	}


	/**
	 * Matches delEvents except that it adds "version": "v2" and sends deviceObjects in place of
	 * actionId.
	 */
	public void delIREvents() {

		try {

			String userId = UserManager.getInstance().getHandler()
					.getUserId();
			String token = UserManager.getInstance().getHandler()
					.getToken();

			if (userId == null || token == null) {
				markRulesForDeletion();
				return;
			}

			JSONObject jsonOutgoing = new JSONObject();
			jsonOutgoing.put("userId", userId);
			jsonOutgoing.put("action", "DEL");
			jsonOutgoing.put("token", token);
			jsonOutgoing.put("version", "v2");
			
			JSONObject jsonTemp;
			JSONArray jsonEvents = new JSONArray();
			for(TimedRule rule: rules){
				jsonTemp = new JSONObject();
				jsonTemp.put("propertyId", rule.getPropertyId());
				jsonTemp.put("deviceObjects",   rule.getDeviceObjects());
				jsonTemp.put("ruleId",     rule.getRuleId());
				jsonTemp.put("ruleName",   rule.getRuleName());
				jsonTemp.put("active",   rule.getActive());
				jsonTemp.put("repeat",   rule.getRepeat());
				
				jsonEvents.put(jsonTemp);
			}
			
			jsonOutgoing.put("rules", jsonEvents);	

			String result = RESTUtil.sendPostRequest(
					"https://api.smarthome.example/rules/ruletimed", jsonOutgoing.toString());

			if (!result.contains("success")) {
				Thread.sleep(500);
				if(retryCount++<5) delIREvents();
				else{
					markRulesForDeletion();
				}
			}

				
		} catch (Exception e) {
			Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
			markRulesForDeletion();
		}
	}

	
	/**
	 * Sends the batch with action MOD, using the same per-rule fields as addEvents.
	 */
	public void modEvents() {

		try {

			// Setting state 0 and saving before the credentials check means that even without a
			// login the rules are stored as changed; a later sync then sends them as MOD when the
			// cloud time differs, or as ADD when the cloud lacks them.
			for(TimedRule rule: rules){
				rule.setSynchState(0);
			}
			StorageHandler.getInstance().getTimedRulesStorage().updateTimedRules(rules);
			String userId = UserManager.getInstance().getHandler()
					.getUserId();
			String token = UserManager.getInstance().getHandler()
					.getToken();

			if (userId == null || token == null) {
				return;
			}

			JSONObject jsonOutgoing = new JSONObject();
			jsonOutgoing.put("userId", userId);
			jsonOutgoing.put("action", "MOD");
			jsonOutgoing.put("token", token);
			
			JSONObject jsonTemp;
			JSONArray jsonEvents = new JSONArray();
			for(TimedRule rule: rules){
				jsonTemp = new JSONObject();
				jsonTemp.put("propertyId", rule.getPropertyId());
				jsonTemp.put("period",     rule.getPeriod());
				jsonTemp.put("time",       toUtcTime("",rule.getTime()));
				jsonTemp.put("days",  	   rule.getDays());
				jsonTemp.put("actionId",   rule.getRule());
				jsonTemp.put("ruleId",     rule.getRuleId());
				jsonTemp.put("ruleName",   rule.getRuleName());
				jsonTemp.put("active",   rule.getActive());
				jsonTemp.put("repeat",   rule.getRepeat());
	
				jsonEvents.put(jsonTemp);
			}
			
			jsonOutgoing.put("rules", jsonEvents);

			String result = RESTUtil.sendPostRequest(
					"https://api.smarthome.example/rules/ruletimed", jsonOutgoing.toString());

			// Only a reply containing "success" moves the rules to state 1; after failures they
			// keep state 0 from the step above.
			if (result.contains("success")) {
				for(TimedRule rule: rules){
					rule.setSynchState(1);
				}
				StorageHandler.getInstance().getTimedRulesStorage().updateTimedRules(rules);
			}else{
				Thread.sleep(500);
				if(retryCount++<5) modEvents();
			}
				
		} catch (Exception e) {
			Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
		}
	}

	
	/**
	 * Matches modEvents except that it adds "version": "v2" and sends deviceObjects in place of
	 * actionId.
	 */
	public void modIREvents() {

		try {

			for(TimedRule rule: rules){
				rule.setSynchState(0);
			}
			StorageHandler.getInstance().getTimedRulesStorage().updateTimedRules(rules);
			String userId = UserManager.getInstance().getHandler()
					.getUserId();
			String token = UserManager.getInstance().getHandler()
					.getToken();

			if (userId == null || token == null) {
				return;
			}

			JSONObject jsonOutgoing = new JSONObject();
			jsonOutgoing.put("userId", userId);
			jsonOutgoing.put("action", "MOD");
			jsonOutgoing.put("token", token);
			jsonOutgoing.put("version", "v2");
			
			JSONObject jsonTemp;
			JSONArray jsonEvents = new JSONArray();
			for(TimedRule rule: rules){
				jsonTemp = new JSONObject();
				jsonTemp.put("propertyId", rule.getPropertyId());
				jsonTemp.put("period",     rule.getPeriod());
				jsonTemp.put("time",       toUtcTime("",rule.getTime()));
				jsonTemp.put("days",  	   rule.getDays());
				jsonTemp.put("deviceObjects",   rule.getDeviceObjects());
				jsonTemp.put("ruleId",     rule.getRuleId());
				jsonTemp.put("ruleName",   rule.getRuleName());
				jsonTemp.put("active",   rule.getActive());
				jsonTemp.put("repeat",   rule.getRepeat());
	
				jsonEvents.put(jsonTemp);
			}
			
			jsonOutgoing.put("rules", jsonEvents);

			String result = RESTUtil.sendPostRequest(
					"https://api.smarthome.example/rules/ruletimed", jsonOutgoing.toString());

			if (result.contains("success")) {
				for(TimedRule rule: rules){
					rule.setSynchState(1);
				}
				StorageHandler.getInstance().getTimedRulesStorage().updateTimedRules(rules);
			}else{
				Thread.sleep(500);
				if(retryCount++<5) modIREvents();
			}
				
		} catch (Exception e) {
			Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
		}
	}

	/**
	 * Fetches the remote rules with action GET for the stored property, saves them all as state 1
	 * and schedules them, without comparing against stored rules.
	 */
	public void pullEvents(){
		try {
			String userId = UserManager.getInstance()
					.getHandler().getUserId();
			String token = UserManager.getInstance()
					.getHandler().getToken();


			if (userId == null || token == null) {
				return;
			}
			// The property id comes from the property stored under the key "myhome" and is sent
			// with the request to scope the results.
			String propertyId = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId();
			JSONObject jsonOutgoing = new JSONObject();
			jsonOutgoing.put("userId", userId);
			jsonOutgoing.put("action", "GET");
			jsonOutgoing.put("token", token);
			jsonOutgoing.put("propertyId", propertyId);

			String result = RESTUtil.sendPostRequest(
					"https://api.smarthome.example/rules/ruletimed",
					jsonOutgoing.toString());

			// An empty reply ends the call quietly, before the JSON parsing that would otherwise
			// throw.
			if (result.isEmpty()) {
				return;
			}

			// Decode incoming JSON

			JSONObject jsonIncoming = new JSONObject(result);

			// Parsing goes on only when the reply has no "conresult" key or holds JSON null there;
			// any other value logs and returns.
			boolean cannotConnect = jsonIncoming.isNull("conresult");
			if (!cannotConnect) {
				Log.e("synch", "connection not availble");
				return;
			}


			JSONObject jsonDetails;
			JSONArray jsonRules;
			try {

				// The rule list is read from the "timedRules" array nested under "details".
				jsonDetails = (new JSONObject(result)).getJSONObject("details");
				jsonRules = jsonDetails.getJSONArray("timedRules");
				List<TimedRule> rulesFromCloud = new ArrayList<TimedRule>();
		    	TimedRule x;
		    	// A missing or wrongly typed field in any entry throws out of the loop to the
		    	// inner catch, so none of the batch is stored or scheduled, because storage
		    	// happens only after the loop.
		    	for(int i=0; i<jsonRules.length(); i++){
		    		x = new TimedRule();
		    		x.setPropertyId(((JSONObject)jsonRules.get(i)).getString("propertyId"));
		    		x.setActive(((JSONObject)jsonRules.get(i)).getBoolean("active"));
		    		x.setPeriod(((JSONObject)jsonRules.get(i)).getInt("period"));
					x.setTime(toLocalTime(((JSONObject)jsonRules.get(i)).getString("time")));
					x.setRule(((JSONObject)jsonRules.get(i)).getString("actionId"));
					x.setRepeat(((JSONObject)jsonRules.get(i)).getBoolean("repeat"));
					x.setDays(((JSONObject)jsonRules.get(i)).getString("days"));
					x.setRuleId(((JSONObject)jsonRules.get(i)).getString("ruleId"));
					x.setRuleName(((JSONObject)jsonRules.get(i)).getString("ruleName"));
					// Pulled rules are marked state 1, the same state a successful push leaves.
					x.setSynchState(1);
		    		rulesFromCloud.add(x);
		    	}

		    	// Storage and scheduling get the same list, so a rule that is stored also has its
		    	// job activated.
		    	StorageHandler.getInstance().getTimedRulesStorage().addTimedRules(rulesFromCloud);
		    	TimedRulesHandler.getInstance().activateJobs(rulesFromCloud);


			} catch (Exception e) {
				Log.e("Sysncherror", e.getMessage() );
			}

		} catch (Exception e) {
			Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
		}
	}

	/**
	 * Matches pullEvents but sends "version": "v2", reads "details.timedRulesV2" and keeps each
	 * rule's deviceObjects array instead of an actionId.
	 */
	public void pullIREvents(){
		try {
			String userId = UserManager.getInstance()
					.getHandler().getUserId();
			String token = UserManager.getInstance()
					.getHandler().getToken();


			if (userId == null || token == null) {
				return;
			}
			String propertyId = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId();
			JSONObject jsonOutgoing = new JSONObject();
			jsonOutgoing.put("userId", userId);
			jsonOutgoing.put("action", "GET");
			jsonOutgoing.put("token", token);
			jsonOutgoing.put("propertyId", propertyId);
			jsonOutgoing.put("version", "v2");

			String result = RESTUtil.sendPostRequest(
					"https://api.smarthome.example/rules/ruletimed",
					jsonOutgoing.toString());

			if (result.isEmpty()) {
				return;
			}

			// Decode incoming JSON

			JSONObject jsonIncoming = new JSONObject(result);

			boolean cannotConnect = jsonIncoming.isNull("conresult");
			if (!cannotConnect) {
				Log.e("synch", "connection not availble");
				return;
			}


			JSONObject jsonDetails;
			JSONArray jsonRules;
			try {

				jsonDetails = (new JSONObject(result)).getJSONObject("details");
				jsonRules = jsonDetails.getJSONArray("timedRulesV2");
				List<TimedRule> rulesFromCloud = new ArrayList<TimedRule>();
		    	TimedRule x;
		    	for(int i=0; i<jsonRules.length(); i++){
		    		x = new TimedRule();
		    		x.setPropertyId(((JSONObject)jsonRules.get(i)).getString("propertyId"));
		    		x.setActive(((JSONObject)jsonRules.get(i)).getBoolean("active"));
		    		x.setPeriod(((JSONObject)jsonRules.get(i)).getInt("period"));
					x.setTime(toLocalTime(((JSONObject)jsonRules.get(i)).getString("time")));
					JSONArray devices = ((JSONObject)jsonRules.get(i)).getJSONArray("deviceObjects");
					x.setDeviceObjects(devices);
					x.setRepeat(((JSONObject)jsonRules.get(i)).getBoolean("repeat"));
					x.setDays(((JSONObject)jsonRules.get(i)).getString("days"));
					x.setRuleId(((JSONObject)jsonRules.get(i)).getString("ruleId"));
					x.setRuleName(((JSONObject)jsonRules.get(i)).getString("ruleName"));
					x.setSynchState(1);
		    		rulesFromCloud.add(x);
		    	}

		    	StorageHandler.getInstance().getTimedRulesStorage().addTimedRules(rulesFromCloud);
		    	TimedRulesHandler.getInstance().activateJobs(rulesFromCloud);


			} catch (Exception e) {
				Log.e("Sysncherror", e.getMessage() );
			}

		} catch (Exception e) {
			Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
		}
	}


	/**
	 * Two-way sync for stored rules whose getRule() is empty: the cloud list from the v2 GET is
	 * matched by rule id against storage, each batch is pushed with the v2 push methods, then
	 * every stored rule for the property is scheduled.
	 */
	public void synchIRTimeRules(){

		try {
			String userId = UserManager.getInstance()
					.getHandler().getUserId();
			String token = UserManager.getInstance()
					.getHandler().getToken();


			if (userId == null || token == null) {
				return;
			}
			String propertyId = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId();
			JSONObject jsonOutgoing = new JSONObject();
			jsonOutgoing.put("userId", userId);
			jsonOutgoing.put("action", "GET");
			jsonOutgoing.put("token", token);
			jsonOutgoing.put("propertyId", propertyId);
			jsonOutgoing.put("version", "v2");

			String result = RESTUtil.sendPostRequest(
					"https://api.smarthome.example/rules/ruletimed",
					jsonOutgoing.toString());

			if (result.isEmpty()) {
				return;
			}

			// Decode incoming JSON

			JSONObject jsonIncoming = new JSONObject(result);

			boolean cannotConnect = jsonIncoming.isNull("conresult");
			if (!cannotConnect) {
				Log.e("synch", "connection not availble");
				return;
			}

			// Only rules with an empty getRule() enter the map; synchTimeRules takes the others,
			// so the two syncs split the stored rules between them.
			List<TimedRule> timedRules = StorageHandler.getInstance().getTimedRulesStorage().getTimedRules(propertyId);
			for(TimedRule rule: timedRules){
				if(!rule.getRule().equals("")) continue;
				rulesById.put(rule.getRuleId(), rule);
			}


			JSONObject jsonPosts;
			JSONArray jsonRules;
			try {

				jsonPosts = jsonIncoming;
				// Here "timedRulesV2" is read from the top level of the reply, whereas
				// pullIREvents looks for it under "details".
				jsonRules = jsonPosts.getJSONArray("timedRulesV2");
				List<TimedRule> rulesToStore = new ArrayList<TimedRule>();
				List<TimedRule> rulesToDelete = new ArrayList<TimedRule>();
				List<TimedRule> rulesToAdd = new ArrayList<TimedRule>();
				List<TimedRule> rulesToUpdate = new ArrayList<TimedRule>();

		    	TimedRule x;
		    	for(int i=0; i<jsonRules.length(); i++){
		    		// Each entry has its own try, so an entry with a missing field is logged and
		    		// skipped while the rest of the list is still processed.
		    		try {
				    	x = new TimedRule();
				    	x.setPropertyId(((JSONObject) jsonRules.get(i)).getString("propertyId"));
				    	x.setActive(((JSONObject) jsonRules.get(i)).getBoolean("active"));
					    x.setPeriod(((JSONObject) jsonRules.get(i)).getInt("period"));
					    x.setTime(toLocalTime(((JSONObject) jsonRules.get(i)).getString("time")));
						JSONArray devices = ((JSONObject)jsonRules.get(i)).getJSONArray("deviceObjects");
						x.setDeviceObjects(devices);
					    x.setRepeat(((JSONObject) jsonRules.get(i)).getBoolean("repeat"));
					    x.setDays(((JSONObject) jsonRules.get(i)).getString("days"));
					    x.setRuleId(((JSONObject) jsonRules.get(i)).getString("ruleId"));
					    x.setRuleName(((JSONObject) jsonRules.get(i)).getString("ruleName"));
						String ruleId = x.getRuleId();
					    // Cloud rule against stored rule: none stored, keep the cloud copy; stored
					    // state 2, delete; state 1 with another time, overwrite from cloud; state
					    // 0 with another time, push the stored copy. For example, stored A(state
					    // 1, 07:00) with cloud A at 07:30 is stored from the cloud, and stored
					    // B(state 0, 08:00) with cloud B at 08:15 goes to the update batch.
					    if(rulesById.get(ruleId) == null){
					    	x.setSynchState(1);
					        rulesToStore.add(x);
					    }
					    else if(rulesById.get(ruleId).getSynchState() == 2){
					    	rulesToDelete.add(x);
					    }
					    else if(rulesById.get(ruleId).getSynchState() == 1 && !rulesById.get(ruleId).getTime().equals(x.getTime())){
					    	x.setSynchState(1);
					    	rulesToStore.add(x);
					    }
					    else if(rulesById.get(ruleId).getSynchState() == 0 && !rulesById.get(ruleId).getTime().equals(x.getTime())){
					    	rulesToUpdate.add(rulesById.get(ruleId));
					    }
					    

					    // Removing each matched id leaves the map holding only stored rules the
					    // cloud did not return, which the loop below handles.
					    if(rulesById.get(ruleId)!= null) rulesById.remove(ruleId);

		    		} catch (Exception e) {
		    			Log.e("Sysncherror", e.getMessage() );
		    		}
		    	}
		    	
		    	//Local rules that were not in the cloud response are deleted or re-added
		    	Set<String> rulesToRemove = rulesById.keySet();
		    	// A leftover rule with state 1 or 2 is deleted; with state 0 it is pushed as ADD.
		    	// For example, stored D(state 1) missing from the cloud is deleted, and stored
		    	// E(state 0) missing from the cloud is sent to the cloud.
		    	for(String ruleId: rulesToRemove){
		    		if(rulesById.get(ruleId).getSynchState() == 2 ||
		    				rulesById.get(ruleId).getSynchState() == 1)
		    			rulesToDelete.add(rulesById.get(ruleId));
		    		if(rulesById.get(ruleId).getSynchState() == 0){
		    			rulesToAdd.add(rulesById.get(ruleId));
		    		}
		    	}
		    	
		    	//Now finally save the new ruleset to the database
		    	if(rulesToStore.size() > 0){
		    		// addTimedRules writes the cloud copies, whose state is set to 1 above, over
		    		// the stored ones or as new rows.
		    		StorageHandler.getInstance().getTimedRulesStorage().addTimedRules(rulesToStore);
		    	}
		    	if(rulesToDelete.size() > 0){
		    		// Each batch replaces the shared rules field and gets a fresh retry budget
		    		// before its push, because the push methods read only these fields.
		    		rules = rulesToDelete;
		    		retryCount = 0;
		    		// Rows are removed from storage before the DEL post; if the post fails or
		    		// throws, markRulesForDeletion stores them again with state 2, so the next
		    		// sync retries.
		    		StorageHandler.getInstance().getTimedRulesStorage().deleteTimedRules(rulesToDelete);
		    		delIREvents();
		    	}
		    	if(rulesToUpdate.size() > 0){
		    		// modIREvents first saves these stored copies with state 0, then sets state 1
		    		// only after the cloud accepts them.
		    		rules = rulesToUpdate;
		    		retryCount = 0;
		    		modIREvents();
		    	}
		    	if(rulesToAdd.size() > 0) {
		    		// Added last, so a failed ADD leaves these rules at their stored state 0 and
		    		// the next sync finds them missing from the cloud again.
		    		rules = rulesToAdd;
		    		retryCount = 0;
		    		addIREvents();
		    	}
		    	
		    	//Activate jobs for the stored rules
		    	timedRules = StorageHandler.getInstance().getTimedRulesStorage().getTimedRules(propertyId);
		    	// The reload picks up every write made above, so scheduling reflects the merged
		    	// set rather than the cloud reply alone.
		    	TimedRulesHandler.getInstance().activateJobs(timedRules);
			} catch (Exception e) {
				Log.e("Sysncherror", e.getMessage() );
			}

		} catch (Exception e) {
			Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
		}
	} 

	
	/**
	 * Two-way sync for stored rules with a non-empty getRule(), using the first GET format; apart
	 * from that filter, the "details.timedRules" source, actionId in place of deviceObjects and
	 * the non-v2 push methods, it follows synchIRTimeRules step for step.
	 */
	public void synchTimeRules(){

		try {
			String userId = UserManager.getInstance()
					.getHandler().getUserId();
			String token = UserManager.getInstance()
					.getHandler().getToken();


			if (userId == null || token == null) {
				return;
			}
			String propertyId = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId();
			JSONObject jsonOutgoing = new JSONObject();
			jsonOutgoing.put("userId", userId);
			jsonOutgoing.put("action", "GET");
			jsonOutgoing.put("token", token);
			jsonOutgoing.put("propertyId", propertyId);

			String result = RESTUtil.sendPostRequest(
					"https://api.smarthome.example/rules/ruletimed",
					jsonOutgoing.toString());

			if (result.isEmpty()) {
				return;
			}

			// Decode incoming JSON

			JSONObject jsonIncoming = new JSONObject(result);

			boolean cannotConnect = jsonIncoming.isNull("conresult");
			if (!cannotConnect) {
				Log.e("synch", "connection not availble");
				return;
			}

			List<TimedRule> timedRules = StorageHandler.getInstance().getTimedRulesStorage().getTimedRules(propertyId);
			for(TimedRule rule: timedRules){
				// Rules with an empty getRule() are skipped here, since synchIRTimeRules handles
				// them.
				if(rule.getRule().equals("")) continue;
				rulesById.put(rule.getRuleId(), rule);
			}


			JSONObject jsonPosts;
			JSONArray jsonRules;
			try {

				// Unlike the v2 sync, the array is read from under "details"; if that key is
				// missing, the outer catch skips the whole merge and scheduling.
				jsonPosts = (new JSONObject(result)).getJSONObject("details");
				jsonRules = jsonPosts.getJSONArray("timedRules");
				List<TimedRule> rulesToStore = new ArrayList<TimedRule>();
				List<TimedRule> rulesToDelete = new ArrayList<TimedRule>();
				List<TimedRule> rulesToAdd = new ArrayList<TimedRule>();
				List<TimedRule> rulesToUpdate = new ArrayList<TimedRule>();

		    	TimedRule x;
		    	for(int i=0; i<jsonRules.length(); i++){
		    		try {
				    	x = new TimedRule();
				    	x.setPropertyId(((JSONObject) jsonRules.get(i)).getString("propertyId"));
				    	x.setActive(((JSONObject) jsonRules.get(i)).getBoolean("active"));
					    x.setPeriod(((JSONObject) jsonRules.get(i)).getInt("period"));
					    x.setTime(toLocalTime(((JSONObject) jsonRules.get(i)).getString("time")));
					    x.setRule(((JSONObject) jsonRules.get(i)).getString("actionId"));
					    x.setRepeat(((JSONObject) jsonRules.get(i)).getBoolean("repeat"));
					    x.setDays(((JSONObject) jsonRules.get(i)).getString("days"));
					    x.setRuleId(((JSONObject) jsonRules.get(i)).getString("ruleId"));
					    x.setRuleName(((JSONObject) jsonRules.get(i)).getString("ruleName"));
					    String ruleId = x.getRuleId();
					    // Same decision table as in synchIRTimeRules, keyed on the stored rule's
					    // sync state and a time comparison.
					    if(rulesById.get(ruleId) == null){
					    	x.setSynchState(1);
					        rulesToStore.add(x);
					    }
					    else if(rulesById.get(ruleId).getSynchState() == 2){
					    	rulesToDelete.add(x);
					    }
					    else if(rulesById.get(ruleId).getSynchState() == 1 && !rulesById.get(ruleId).getTime().equals(x.getTime())){
					    	x.setSynchState(1);
					    	rulesToStore.add(x);
					    }
					    else if(rulesById.get(ruleId).getSynchState() == 0 && !rulesById.get(ruleId).getTime().equals(x.getTime())){
					    	rulesToUpdate.add(rulesById.get(ruleId));
					    }
					    

					    if(rulesById.get(ruleId)!= null) rulesById.remove(ruleId);

		    		} catch (Exception e) {
		    			Log.e("Sysncherror", e.getMessage() );
		    		}
		    	}
		    	
		    	//Local rules that were not in the cloud response are deleted or re-added
		    	Set<String> rulesToRemove = rulesById.keySet();
		    	// Leftovers are split by stored state exactly as in synchIRTimeRules.
		    	for(String ruleId: rulesToRemove){
		    		if(rulesById.get(ruleId).getSynchState() == 2 ||
		    				rulesById.get(ruleId).getSynchState() == 1)
		    			rulesToDelete.add(rulesById.get(ruleId));
		    		if(rulesById.get(ruleId).getSynchState() == 0){
		    			rulesToAdd.add(rulesById.get(ruleId));
		    		}
		    	}
		    	
		    	//Now finally save the new ruleset to the database
		    	if(rulesToStore.size() > 0){
		    		StorageHandler.getInstance().getTimedRulesStorage().addTimedRules(rulesToStore);
		    	}
		    	if(rulesToDelete.size() > 0){
		    		// The push order is delete, then update, then add; each push blocks through
		    		// its own retries before the next batch starts.
		    		rules = rulesToDelete;
		    		retryCount = 0;
		    		StorageHandler.getInstance().getTimedRulesStorage().deleteTimedRules(rulesToDelete);
		    		delEvents();
		    	}
		    	if(rulesToUpdate.size() > 0){
		    		rules = rulesToUpdate;
		    		retryCount = 0;
		    		modEvents();
		    	}
		    	if(rulesToAdd.size() > 0) {
		    		rules = rulesToAdd;
		    		retryCount = 0;
		    		addEvents();
		    	}
		    	
		    	//Activate jobs for the stored rules
		    	timedRules = StorageHandler.getInstance().getTimedRulesStorage().getTimedRules(propertyId);
		    	// Every stored rule for the property is scheduled, including ones this sync did
		    	// not touch.
		    	TimedRulesHandler.getInstance().activateJobs(timedRules);
			} catch (Exception e) {
				Log.e("Sysncherror", e.getMessage() );
			}

		} catch (Exception e) {
			Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
		}
	} 

	//Converts local time to UTC
	private String toUtcTime(String period, String time){
	    // The time must be at least two tokens split on ":", so "7:05" works but "0705" throws
	    // NoSuchElementException; a non-numeric part throws NumberFormatException, and either
	    // reaches the caller's catch.
	    StringTokenizer st2 = new StringTokenizer(time, ":");
	    String hh = st2.nextToken();
	    String mm = st2.nextToken();

	    Log.e("utc", "hh -- mm " + hh+ " -- " + mm);
	    int hours = Integer.parseInt(hh);
	    int minutes = Integer.parseInt(mm);

		Calendar nextFire;

		// The calendar starts at the current date and time in the default zone, so the offset in
		// force today is applied; for example "07:30" at UTC+02:00 becomes "05:30".
		nextFire = GregorianCalendar.getInstance();
		nextFire.set(Calendar.HOUR_OF_DAY, hours);
		nextFire.set(Calendar.MINUTE, minutes);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		// The formatter shows the same instant in UTC, which yields the converted hour and minute;
		// seconds left from the current time do not appear in "HH:mm".
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		Log.e("utc", "returning data " + formatter.format(nextFire.getTime()));
		return formatter.format(nextFire.getTime());

	}

	//Converts UTC time to local time zone
	private String toLocalTime(String time){

	    // Uses the same two-token parsing and the same exceptions as toUtcTime.
	    StringTokenizer st2 = new StringTokenizer(time, ":");
	    String hh = st2.nextToken();
	    String mm = st2.nextToken();

	    Log.e("utc", "hh -- mm " + hh+ " -- " + mm);
	    int hours = Integer.parseInt(hh);
	    int minutes = Integer.parseInt(mm);

		Calendar nextFire;

		// The calendar starts in UTC, so the parsed hour and minute are read as UTC on today's UTC
		// date.
		nextFire = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
		nextFire.set(Calendar.HOUR_OF_DAY, hours);
		nextFire.set(Calendar.MINUTE, minutes);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		// Formatting in the default zone gives the local wall time; for example "05:30" at
		// UTC+02:00 becomes "07:30", undoing toUtcTime when today's offset is the same.
		formatter.setTimeZone(TimeZone.getDefault());
		Log.e("utc", "returning data " + formatter.format(nextFire.getTime()));
		return formatter.format(nextFire.getTime());

	}


}
