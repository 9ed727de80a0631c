package com.jalbenix.app.quarkifihome.service.cloudsvc;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Action;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * ActionOperation
 *
 *
 * Functional Behaviour:
 * Responsible for rule action operation(addDel,mod,get) for synchronisation
 *
 * Peripheral Behaviour:
 * rest util to interact with server
 * StorageHandler service
 */
public class ActionOperation {

	/**
	 * Filled by an unchecked cast, so every element must really be an Action when the loops run.
	 */
	private List<Action> actions;
	/**
	 * One retry budget shared by all operations on this instance and never reset. After five
	 * retries in total, later failures are not retried.
	 */
	private int retryCount = 0;

	public ActionOperation(List<?> rule){
		this.actions = (List<Action>) rule;
	}

	/**
	 * method to add rule actions
	 *
	 */
	public void addActions(){

		try {
			//get user id
			String userId = UserManager.getInstance().getHandler().getUserId();
			String token = UserManager.getInstance().getHandler().getToken();
			//if user id does not exist return needs login
			if(userId == null || token == null)
				return;//handle new user login login
			// Request body: userId, action "ADD", token, and an "actions" array where each entry
			// carries propertyId, deviceId, action, actionId and actionName.
			JSONObject action = new JSONObject();
			action.put("userId",userId);
			action.put("action","ADD");
			action.put("token", token);

			JSONArray ruleActions = new JSONArray();

			//create a json object and populate
			for(Action j : actions){
				JSONObject ruleAction = new JSONObject();
				ruleAction.put("propertyId",j.getPropertyId());
				ruleAction.put("deviceId",j.getDeviceId());
				ruleAction.put("action",j.getAction());
				ruleAction.put("actionId",j.getActionId());
				ruleAction.put("actionName",j.getActionName());
				ruleActions.put(ruleAction);

			}

			action.put("actions",ruleActions);
			String url = "https://api.smarthome.example/rules/ruleactions";
			String resp = RESTUtil.sendPostRequest(url,action.toString());

			//check the response contains the string success
			if(!resp.contains("success")){
				// A reply without "success" is retried by recursion after 500 ms. The sleep
				// happens even when the budget is already used up.
				Thread.sleep(500);
				if(retryCount++ < 5){
					addActions();
				}
			}

		}
		catch(Exception e)
		{
			Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
		}
	}

	/**
	 * method to delete rule actions
	 *
	 */
	public void delActions(){

		try {
			//get user id
			String userId = UserManager.getInstance().getHandler().getUserId();
			String token = UserManager.getInstance().getHandler().getToken();
			//if user id does not exist return needs login
			if(userId == null || token == null)
				return;//handle new user login login
			// Same request shape as addActions, with action "DEL".
			JSONObject ruleAction = new JSONObject();
			ruleAction.put("userId",userId);
			ruleAction.put("action","DEL");
			ruleAction.put("token", token);

			JSONArray ruleActions = new JSONArray();

			//create a json object and populate
			for(Action j : actions){
				JSONObject deviceDetails = new JSONObject();
				deviceDetails.put("propertyId",j.getPropertyId());
				deviceDetails.put("deviceId",j.getDeviceId());
				deviceDetails.put("action",j.getAction());
				deviceDetails.put("actionId",j.getActionId());
				deviceDetails.put("actionName",j.getActionName());
				ruleActions.put(deviceDetails);

			}

			ruleAction.put("actions",ruleActions);
			String url = "https://api.smarthome.example/rules/ruleactions";
			String resp = RESTUtil.sendPostRequest(url,ruleAction.toString());

			//check the response contains the string success
			if(!resp.contains("success")){
				Thread.sleep(500);
				if(retryCount++ < 5){
					delActions();
				}
			}

		}
		catch(Exception e)
		{
			Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
		}
	}

	/**
	 * method to modify rule actions
	 *
	 */
	public void modActions() {

		try {
			//get user id
			String userId = UserManager.getInstance().getHandler().getUserId();
			String token = UserManager.getInstance().getHandler().getToken();
			//if user id does not exist return needs login
			if(userId == null || token == null)
				return;//handle new user login login
			// Same request shape as addActions, with action "MOD".
			JSONObject rtAction = new JSONObject();
			rtAction.put("userId",userId);
			rtAction.put("action","MOD");
			rtAction.put("token", token);

			JSONArray rtActions = new JSONArray();

			//create a json object and populate
			for(Action j : actions){
				JSONObject deviceDetails = new JSONObject();
				deviceDetails.put("propertyId",j.getPropertyId());
				deviceDetails.put("deviceId",j.getDeviceId());
				deviceDetails.put("action",j.getAction());
				deviceDetails.put("actionId",j.getActionId());
				deviceDetails.put("actionName",j.getActionName());
				rtActions.put(deviceDetails);

			}

			rtAction.put("actions",rtActions);
			String url = "https://api.smarthome.example/rules/ruleactions";
			String resp = RESTUtil.sendPostRequest(url,rtAction.toString());

			//check the response contains the string success
			if(!resp.contains("success")){
				Thread.sleep(500);
				if(retryCount++ < 5){
					modActions();
				}
			}

		}
		catch(Exception e)
		{
			Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
		}
	}

	/**
	 * method to pull rule actions of the user
	 *
	 */
	public void pullActions() {

		try {
			//get user id
			String userId = UserManager.getInstance().getHandler().getUserId();
			String token = UserManager.getInstance().getHandler().getToken();
			//if user id does not exist return needs login
			if(userId == null || token == null)
				return;//handle new user login login

			// Rule actions are pulled only for the "myhome" property.
			String propertyId = (StorageHandler.getInstance().getPropertyStorage()).getProperty("myhome").getPropertyId();

			JSONObject deviceReq = new JSONObject();
			deviceReq.put("userId",userId);
			deviceReq.put("action","GET");
			deviceReq.put("token",token);
			deviceReq.put("propertyId", propertyId);
			String url = "https://api.smarthome.example/rules/ruleactions";
			String resp = RESTUtil.sendPostRequest(url,deviceReq.toString());

			// An empty reply ends the pull with nothing stored.
			if(resp.isEmpty())
				return;
			final JSONObject reply = new JSONObject(resp);

			// A non-null "conresult" field marks a connection failure; this pull does not retry.
			if(!reply.isNull("conresult"))
			{
				Log.e("synch", "connection not availble");
				return ;
			}

			else{
				try {

					JSONObject details = new JSONObject(resp);
					// Expects {"details":{"actions":[...]}}. If any entry lacks one of the five
					// string fields, the catch drops the whole batch.
					JSONArray ruleActions = details.getJSONObject("details").getJSONArray("actions");
					List<Action> actions = new ArrayList<Action>();
					for(int i=0;i<ruleActions.length();i++){
						Action ruleAction = new Action();
						ruleAction.setPropertyId(((JSONObject) ruleActions.get(i)).getString("propertyId"));
						ruleAction.setAction(((JSONObject) ruleActions.get(i)).getString("action"));
						ruleAction.setActionId(((JSONObject) ruleActions.get(i)).getString("actionId"));
						ruleAction.setDeviceId(((JSONObject) ruleActions.get(i)).getString("deviceId"));
						ruleAction.setActionName(((JSONObject) ruleActions.get(i)).getString("actionName"));

						actions.add(ruleAction);
					}
					// Stored in one call, only after every entry has parsed.
					StorageHandler.getInstance().getActionsStorage().addActions(actions);

				}
				catch(Exception e)
				{
					Log.e("Sysncherror", e.getMessage());
				}
			}


		}
		catch(Exception e)
		{
			Log.e("RuleSynch", "Error in rule synch" + e.getMessage());
		}
	}

}
