/*
 * Turns named rule actions into pending device changes and sends them in batches keyed by a serial
 * number. handleAction reads the action's rule text, checks it against the ActionRules grammar,
 * and passes switch rules to applySwitchOp and SET rules to applyDimmerAction. Both build a change
 * with changeOf and store it through cacheMessage in the shared pendingDevices map. sendMessage
 * for the same serial number then broadcasts the whole batch and drops it, so all handleAction
 * calls for a number must come before its sendMessage.
 */
package com.jalbenix.app.quarkifihome.service.rulesvc.actions;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.broadcast.DeviceBroadcaster;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Action;
import com.jalbenix.app.quarkifihome.service.model.Device;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionHandler {
	private static final String TAG = ActionHandler.class.getSimpleName();
	private static ActionHandler instance = new ActionHandler();
	/**
	 * Maps a serial number to a map of device id to the merged change still waiting to be sent.
	 * cacheMessage and sendMessage both synchronize on this map itself.
	 */
	private Map<Integer, Map<String, Device>> pendingDevices = null;

	private ActionHandler() {
		pendingDevices = new HashMap<Integer, Map<String, Device>>();
	}

	private void applyDimmerAction(int serialNum, String ruleOwnerId, String action, String subDeviceId) {
        try
        {
    		// The id must be exactly "deviceId.subDeviceName". For example, "hall.dimmer" splits
    		// into two tokens, while an id with no dot or with two dots is logged and dropped.
    		String[] tokens = subDeviceId.split("\\."); //Device id and subDeviceName
    		if (tokens.length != 2) {
    			Log.d(TAG, "subDeviceId format is incorrect, subDeviceId:" + subDeviceId); 
    			return;
    		}
    		String deviceId = tokens[0];
    		Device device = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
    		String subDeviceName = tokens[1];
    		JSONObject toSet = new JSONObject();
    		toSet.put(subDeviceName,  action);
    		cacheMessage(serialNum, changeOf(device, toSet));
        } 
        catch (JSONException e) 
        { 
             Log.e(TAG, "exception occurred while handling dimmer action, ex:" + e.getMessage());
        }
        catch(Exception e)
        {
        	Log.e(TAG, "exception occurred while handling dimmer action, ex:" + e.getMessage());        	
        }
	}

	private void applySwitchOp(int serialNum, String ruleOwnerId, String action, String subDeviceId) 
	{
		Log.d(TAG, "handleSwitchOp(" + ruleOwnerId + "," + subDeviceId + "," + action + ")");

		try
		{
    		String[] tokens = subDeviceId.split("\\."); //Device id and subDeviceName
    		if (tokens.length != 2) {
    			Log.d(TAG, "subDeviceId format is incorrect, tokens:" + tokens); 
    			return;
    		}
    		String deviceId = tokens[0];
    		Device device = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
    		String subDeviceName = tokens[1];
    		// The stored state is read only to learn the type of the current value, so the new
    		// value keeps that type. A missing key makes get throw a JSONException, which is
    		// logged, and no change is cached.
    		JSONObject object = new JSONObject(device.getDeviceState());
    		Object subDeviceState = object.get(subDeviceName);
    		JSONObject toSet = new JSONObject();
    		if(action.equals("SWITCH-ON")) {
	    		// Example: stored {"relay1":1} gives {"relay1":1} for SWITCH-ON, while stored
	    		// {"relay1":"0"} gives {"relay1":"1"}; any action other than SWITCH-ON sets the
	    		// off value.
	    		if(subDeviceState instanceof Integer)
	    			toSet.put(subDeviceName, 1);
	    		else
	    			toSet.put(subDeviceName, "1");
    		} else {
    			if(subDeviceState instanceof Integer)
    				toSet.put(subDeviceName, 0);
    			else
    				toSet.put(subDeviceName, "0");
    		}
    		cacheMessage(serialNum, changeOf(device, toSet));
		}
        catch(JSONException e) 
        { 
             Log.e(TAG, "exception occurred while handling switch action, ex:" + e.getMessage());
        }
        catch(Exception e)
        {
        	Log.e(TAG, "exception occurred while handling switch action, ex:" + e.getMessage());        	
        }
	}

	/**
	 * The device storage hands out the live device, so a change travels in a device of its own
	 * (same id and host, only the keys to set) and the stored state is left to the device's
	 * reports.
	 */
	private Device changeOf(Device device, JSONObject toSet) {
		Device change = new Device();
		change.setDeviceId(device.getDeviceId());
		change.setHostName(device.getHostName());
		change.setDeviceState(toSet.toString());
		return change;
	}

	public static ActionHandler getInstance()
	{
		return instance;
	}

	public void handleAction(int serialNum, String ruleOwnerId, String actionId, Boolean toggle) 
	{
		Log.d(TAG, "handleAction("+ruleOwnerId+","+actionId+","+toggle+")");
		
		try
		{
			// alarm, email and sms actions are not handled here
			if(actionId.equalsIgnoreCase("alarm"))
			{
				
			}
			else if(actionId.equalsIgnoreCase("email"))
			{
				
			}
			else if(actionId.equalsIgnoreCase("sms"))
			{
				
			}
			else
			{
				// If no action is found (null), the getAction call below throws. The outer catch
				// then logs it, and nothing is cached.
				Action action = findAction(ruleOwnerId, actionId);
				
				Log.d(TAG, "Action object found:"+action);
			
				String actionRule = action.getAction();
				if (actionRule == null || "".equals(actionRule))
					return;
				
				// A rule that fails the grammar throws here and is only logged by the outer catch,
				// so no change is made for it.
				validateActionRule(actionRule);
				// Splitting is on single spaces, so the words must be one space apart; "SWITCH-ON
				// hall.light" gives tokens[1] = "hall.light".
				String[] tokens = actionRule.split(" ");
				String applyAction = tokens[0].trim();
				if(applyAction.equals("SWITCH-ON") || applyAction.equals("SWITCH-OFF"))
				{
					String subDeviceId = tokens[1].trim();
					
					// Toggle flips the rule's own direction, so SWITCH-ON becomes SWITCH-OFF and
					// the reverse; with toggle false the rule runs as written.
					if(toggle)
					{
						if(!applyAction.equals("SWITCH-OFF"))
						{
							if(applyAction.equals("SWITCH-ON"))
								applyAction = "SWITCH-OFF";
						}
						else
							applyAction = "SWITCH-ON";
					}
					
					applySwitchOp(serialNum, ruleOwnerId, applyAction, subDeviceId);
				} 
				else if (applyAction.equals ("SET")) 
				{
					// A SET rule is read by position: tokens[1] is the value and tokens[3] the
					// sub-device id, while tokens[2] is skipped. For "SET 40 w hall.dimmer" the
					// value is "40" and the target "hall.dimmer".
					String toSet = tokens[1].trim();
					String subDeviceId = tokens[3];
					applyDimmerAction(serialNum, ruleOwnerId, toSet, subDeviceId);
				}
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Caught exception while handling the action, ex:"+e.getMessage());
		}
	}

	public void sendMessage(int serialNum) {
		Log.d(TAG, "sendMessage, serialNum:"+serialNum);
		synchronized (pendingDevices) {
			Map<String, Device> deviceMap = pendingDevices.get(serialNum);
			if(deviceMap != null) {
				for(Device device : deviceMap.values()) {
					DeviceBroadcaster.getInstance().requestChange(device);				
				}
			} 
			// Removal follows the broadcast, so each batch is sent at most once. A later
			// cacheMessage with the same number starts a new batch.
			pendingDevices.remove(serialNum);
		}
		
	}

	/**
	 * Parses the rule from its default-charset bytes with the generated lexer and parser, starting
	 * at prog. It throws when the listener saw any syntax error or prediction report.
	 */
	private void validateActionRule(String eventRule) throws Exception {
		ByteArrayInputStream bis = new ByteArrayInputStream(eventRule.getBytes());
		InputStreamReader isr = new InputStreamReader(bis);
		ANTLRInputStream antlrInputStream = new ANTLRInputStream(isr);
		ActionRulesLexer lexer = new ActionRulesLexer(antlrInputStream);
		// Get a list of matched tokens
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		ActionRulesParser parser = new ActionRulesParser(tokens);
		ActionRulesParseErrorListener listener = new ActionRulesParseErrorListener();
		parser.addErrorListener(listener);

		// Specify our entry point
		parser.prog();
		// ANTLR recovers from errors and returns normally from prog, so the listener flag is the
		// only sign that the rule was malformed.
		if (true == listener.IsSyntaxError()) {
			throw new Exception("Invalid action rule");
		}
	}

	private void cacheMessage(int serialNum, Device device) {
		Log.d(TAG, "cacheMessage, serialNum:" + serialNum + ",deviceState:" + device.getDeviceState());
		synchronized (pendingDevices) {
			Map<String, Device> deviceMap = pendingDevices.get(serialNum);
			if(deviceMap == null) {
				Map<String, Device> newDeviceMap = new HashMap<String, Device>();
				newDeviceMap.put(device.getDeviceId(), device);
				pendingDevices.put(serialNum, newDeviceMap);
			} else {
				Device cachedDevice = deviceMap.get(device.getDeviceId());
				if(cachedDevice == null) {
					deviceMap.put(device.getDeviceId(), device);
				} else {
					// Keys from the new change overwrite cached ones: cached {"a":"1"} plus new
					// {"a":"0","b":"0"} becomes {"a":"0","b":"0"}. If either state fails to parse,
					// the cached entry stays as it was and the new change is dropped.
					try {
						JSONObject newState;
						newState = new JSONObject(device.getDeviceState());
						JSONObject cachedState = new JSONObject(cachedDevice.getDeviceState());
						Iterator<?> keys = newState.keys();
						while(keys.hasNext()) {
							String key = (String)keys.next();
							Object value = newState.get(key);
							cachedState.put(key, value);
						}
						cachedDevice.setDeviceState(cachedState.toString());
						deviceMap.put(cachedDevice.getDeviceId(), cachedDevice);
					} catch (JSONException e) {		
					}
				}
			}
		}
	}

	static Action findAction(String ownerId, String actionId) {
		return StorageHandler.getInstance().getActionsStorage().getAction(ownerId, actionId);
	}
}
