/*
 * Keeps the app's stored scenes and the cloud scene service consistent through JSON POST requests
 * that carry the logged-in user's id and token. Each scene is addressed remotely as
 * userId_sceneName. Device lists live in the scene storage and a per-scene synch flag lives in the
 * scene info storage; devices are set to 0 before a push and to 1 once the cloud accepts it.
 * Public entry points create unsynched scenes, push all scenes, delete one scene, or pull one or
 * all scenes and merge them into local storage. Failed requests sleep 500 ms and recurse, sharing
 * one retry counter per instance.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneOperation {
	
	/**
	 * Shared by every retry path of this instance and never reset by create, delete or set; only
	 * the two synchScene methods reset it, after a reply without conresult. With the check
	 * retryCount++ < 5 a fresh instance allows five retries: values 0 to 4 pass and 5 stops.
	 */
	private int retryCount = 0;
	
	private void createScene(String sceneName) {
		try {
			String userId = UserManager.getInstance().getHandler().getUserId();
			String token = UserManager.getInstance().getHandler().getToken();
			
			if(userId == null || token == null)
				return;
			
			JSONObject reqJO = new JSONObject();
			reqJO.put("userId", userId);
			reqJO.put("action", "CREATE");
			reqJO.put("token", token);
			
			// If this returns null the loop throws, the catch below only logs, and nothing is
			// sent.
			List<Device> devices = StorageHandler.getInstance().getSceneStorage().getDevices(sceneName);
			
			JSONObject sceneJO = new JSONObject();
			sceneJO.put("name", sceneName);
			sceneJO.put("sceneId", userId+"_"+sceneName);
			sceneJO.put("ownerId", userId);
			
			JSONObject devStateJO = new JSONObject();
			
			for(Device device : devices) {
				// Uses getDeviceStateR, whereas setScene sends getDeviceState and skips excluded
				// devices.
				JSONObject devStateDet = new JSONObject(device.getDeviceStateR());
				devStateJO.put(device.getDeviceId(), devStateDet);
			}
			
			sceneJO.put("deviceStates", devStateJO);
			reqJO.put("scene", sceneJO);
			
			String response = RESTUtil.sendPostRequest("https://api.cloud.example/api/scenes", reqJO.toString());
			
			// An existing remote scene counts as success, so a repeated create still marks the
			// scene synched.
			if(response.contains("success") || response.contains("Scene already exists")) {
				// Devices are re-read from storage before being marked 1, so the saved list is the
				// current one rather than the one that was sent.
				devices = StorageHandler.getInstance().getSceneStorage().getDevices(sceneName);
				for(Device device : devices) {
					device.setSynchState(1);
				}
				
				Scene scene = StorageHandler.getInstance().getSceneInfoStorage().getScene(sceneName);
				scene.setSynchState(1);
				StorageHandler.getInstance().getSceneInfoStorage().addScene(sceneName, scene);
				
				StorageHandler.getInstance().getSceneStorage().setDevices(sceneName, devices);
			}else {
				//retry.
				Thread.sleep(500);
		    	// Retry by recursion on the same instance; the sleep above happens even when the
		    	// counter is already spent.
		    	if(retryCount++ < 5)
		    		createScene(sceneName);
			}
		}catch(Exception e) {
			Log.e("ScenbeSynchError","err"+e.getMessage());
		}
	}
	
	
	private void deleteScene(String sceneName) {
		
		// Scene info is removed before the login check, so it is gone locally even when no request
		// is sent; the device list is removed only after the cloud replies.
		StorageHandler.getInstance().getSceneInfoStorage().removeScene(sceneName);
		
		try {
			String userId = UserManager.getInstance().getHandler().getUserId();
			String token = UserManager.getInstance().getHandler().getToken();
			
			if(userId == null || token == null)
				return;
			
			JSONObject reqJO = new JSONObject();
			reqJO.put("userId", userId);
			reqJO.put("action", "DELETE");
			reqJO.put("token", token);
			
			JSONObject sceneJO = new JSONObject();
			sceneJO.put("name", sceneName);
			sceneJO.put("sceneId", userId+"_"+sceneName);
			sceneJO.put("ownerId", userId);
			
			reqJO.put("scene", sceneJO);
			
			String response = RESTUtil.sendPostRequest("https://api.cloud.example/api/scenes", reqJO.toString());
			
			// A reply containing 401 also removes the local device list, which ends the retries.
			if(response.contains("success") || response.contains("401")) {
				StorageHandler.getInstance().getSceneStorage().removeScene(sceneName);
			}else {
				//retry.
				Thread.sleep(500);
		    	if(retryCount++ < 5)
		    		deleteScene(sceneName);
			}
		}catch(Exception e) {
			Log.e("ScenbeSynchError","err"+e.getMessage());
		}
	}
	
	private void setScene(String sceneName) {
		// Marking every device 0 and saving before the request means a failed push leaves them
		// unsynched, so synchScene will push them again later.
		List<Device> devices = StorageHandler.getInstance().getSceneStorage().getDevices(sceneName);
		
		for(Device device : devices) {
			device.setSynchState(0);
		}
		StorageHandler.getInstance().getSceneStorage().setDevices(sceneName, devices);
		
		try {
			
			String userId = UserManager.getInstance().getHandler().getUserId();
			String token = UserManager.getInstance().getHandler().getToken();
			
			if(userId == null || token == null)
				return;
			
			JSONObject reqJO = new JSONObject();
			reqJO.put("userId", userId);
			reqJO.put("action", "SET");
			reqJO.put("token", token);
			
			
			JSONObject sceneJO = new JSONObject();
			sceneJO.put("name", sceneName);
			sceneJO.put("sceneId", userId+"_"+sceneName);
			sceneJO.put("ownerId", userId);
			
			JSONObject devStateJO = new JSONObject();
			
			for(Device device : devices) {
				// Excluded devices are left out of the payload, yet on success every device,
				// excluded or not, is marked 1.
				if(!device.isExcludeScene()) {
					JSONObject devStateDet = new JSONObject(device.getDeviceState());
					devStateJO.put(device.getDeviceId(), devStateDet);
				}
			}
			
			sceneJO.put("deviceStates", devStateJO);
			reqJO.put("scene", sceneJO);
			
			String response = RESTUtil.sendPostRequest("https://api.cloud.example/api/scenes", reqJO.toString());
			
			if(response.contains("success")) {
				for(Device device : devices) {
					device.setSynchState(1);
				}
				StorageHandler.getInstance().getSceneStorage().setDevices(sceneName, devices);
			}else {
				//retry.
				Thread.sleep(500);
		    	if(retryCount++ < 5)
		    		setScene(sceneName);
			}
		}catch(Exception e) {
			Log.e("ScenbeSynchError","err"+e.getMessage());
		}
	}
	
	public void addEvents() {
		try {
			for(String sceneName : StorageHandler.getInstance().getSceneInfoStorage().getScenes()) {
				Scene scene = StorageHandler.getInstance().getSceneInfoStorage().getScene(sceneName);
				// Only scenes whose info flag is still 0 are created; a name with no stored scene
				// is skipped.
				if(scene != null && scene.getSynchState() == 0)
					createScene(sceneName);
			}
		}catch(Exception e) {
			Log.e("RuleSynch","Error in rule synch"+e.getMessage());	
		}
	}
	
	public void delEvents(String sceneName) {
		try {
			deleteScene(sceneName);
		}catch(Exception e) {
			Log.e("RuleSynch","Error in rule synch"+e.getMessage());	
		}
	}
	
	public void modEvents() {
		try {
			// Pushes every stored scene whatever its flag.
			for(String sceneName : StorageHandler.getInstance().getSceneInfoStorage().getScenes()) {
				setScene(sceneName);
			}
		}catch(Exception e) {
			Log.e("RuleSynch","Error in rule synch"+e.getMessage());	
		}
	}
	
	public void synchEvents() {
		synchScene();
	}
	
	/**
	 * Fetches one scene with GET and merges it into local storage. An empty reply does nothing and
	 * a conresult field takes the retry path. A Failure result creates the scene remotely if it
	 * has local devices and an unsynched info flag.
	 */
	public void synchScene(String sceneName) {
		
		try {
			String userId = UserManager.getInstance().getHandler().getUserId();
			String token = UserManager.getInstance().getHandler().getToken();
			
			if(userId == null || token == null)
				return;
			
			StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId();
			
			
			JSONObject reqJO = new JSONObject();
			reqJO.put("userId", userId);
			reqJO.put("action", "GET");
			reqJO.put("token", token);
			reqJO.put("sceneId", userId+"_"+sceneName);
			
			
			String response = RESTUtil.sendPostRequest("https://api.cloud.example/api/scenes", reqJO.toString());
			
			if(response.isEmpty()) {
				return;
			}
			
			JSONObject respJO = new JSONObject(response);
			if(!respJO.isNull("conresult")) {
				Log.e("synch", "connection not availble");
				Thread.sleep(500);
		    	if(retryCount++ < 5)
		    		synchScene(sceneName);
				return;
			}
			
			// A real reply resets the shared counter, so later operations on this instance get a
			// full retry budget.
			retryCount = 0; 
			
			try {
				String result = respJO.getString("result");
				
        		if(result.equals("Failure")) {
        			List<Device> devices = StorageHandler.getInstance().getSceneStorage().getDevices(sceneName);
        			if(devices != null) {
    					Scene scene = StorageHandler.getInstance().getSceneInfoStorage().getScene(sceneName);
    					if(scene != null && scene.getSynchState() == 0)
    						createScene(sceneName);
        			}
        			return;
        		}
        		
        		String scene = respJO.getString("scene");
        		// The scene field is text holding a JSON array; wrapping it as the value of devs
        		// lets it be read with getJSONArray. Only the first element is used.
        		JSONObject respJA = new JSONObject("{\"devs\":"+scene+"}");
        		JSONArray sceneJA = respJA.getJSONArray("devs");
        		
        		if(sceneJA.length() == 0) {
        			return;
        		}
        		
        		JSONObject sceneJO = sceneJA.getJSONObject(0);
        		JSONObject deviceStates = sceneJO.getJSONObject("deviceStates");
        		
        		
    			List<Device> devices = StorageHandler.getInstance().getSceneStorage().getDevices(sceneName);
    			
    			boolean syncScene = false;
    			for(Device device : devices) {
    				
    				// Confirmed devices take the cloud state, or are excluded if the cloud scene
    				// lacks them. A device still at 0 keeps its local state and causes the whole
    				// scene to be pushed again after saving.
    				if(device.getSynchState() == 1) {
    					if(deviceStates.isNull(device.getDeviceId()))
    						device.setExcludeScene(true);
    					else {
        					device.setExcludeScene(false);
        					device.setDeviceState(deviceStates.getJSONObject(device.getDeviceId()).toString());
        				}
    				}else
    					syncScene = true;
    				
    			}
    			
        		// Saved before setScene, which reads the devices back from storage.
        		StorageHandler.getInstance().getSceneStorage().setDevices(sceneName, devices);
        		
        		if(syncScene) {
        			setScene(sceneName);
        		}
            }catch(Exception e) {
            	Log.e("Sysncherror",e.getMessage());
            }
			
		}catch(Exception e) {
			Log.e("RuleSynch","Error in rule synch"+e.getMessage());	
		}
		
		
	}
	
	
	
	@SuppressWarnings("unchecked")
	private void applyDeviceStates(JSONObject devStateJO) throws JSONException {
		
		JSONObject deviceStates = devStateJO.getJSONObject("deviceStates");
		String sceneId = devStateJO.getString("sceneId");
		sceneId = sceneId.substring(sceneId.indexOf("_") + 1);
		
		List<Device> devices = StorageHandler.getInstance().getSceneStorage().getDevices(sceneId);
		
		// With no local list, one is built from every known device that the cloud scene names,
		// each marked synched and included.
		if(devices == null || devices.size() == 0) {
			devices = new ArrayList<Device>();
			
			for(Device dev : StorageHandler.getInstance().getDeviceStorage().getDevices()) {
				if(deviceStates.isNull(dev.getDeviceId())) {
					continue;
				}
				
				Device localDev = new Device();
				localDev.setExcludeScene(false);
				localDev.setSynchState(1);
				localDev.setDeviceType(dev.getDeviceType());
				localDev.setDeviceId(dev.getDeviceId());
				localDev.setDeviceInfo(dev.getDeviceInfo());
				localDev.setDeviceState(deviceStates.getJSONObject(dev.getDeviceId()).toString());
				localDev.setDeviceChangeCounter(dev.getDeviceChangeCounter());
				localDev.setDeviceLocation(dev.getDeviceLocation());
				devices.add(localDev);
			}
			
			StorageHandler.getInstance().getSceneStorage().setDevices(sceneId, devices);
			return;
		}
		
		boolean syncScene = false;
		for(Device localDev : devices) {
			if(localDev.getSynchState() == 1) {
				if(deviceStates.isNull(localDev.getDeviceId()))
					localDev.setExcludeScene(true);
				else {
					localDev.setExcludeScene(false);
					localDev.setDeviceState(deviceStates.getJSONObject(localDev.getDeviceId()).toString());
				}
			}else
				syncScene = true;
			
			
			// The key is removed whatever the device's flag, so after this loop deviceStates holds
			// only devices that the cloud scene has and the local list lacks.
			if(!deviceStates.isNull(localDev.getDeviceId())) {
				deviceStates.remove(localDev.getDeviceId());
			}
		}
		
		// Those remaining devices are appended as new synched entries if the device storage knows
		// them.
		Iterator<String> iter = deviceStates.keys();
        while(iter.hasNext()) {
        	String knDevId = iter.next();
        	
        	Device newDevice = new Device();
        	
        	Device dev = StorageHandler.getInstance().getDeviceStorage().getDevice(knDevId);
        	if(dev == null)
        		continue;
        	
        	newDevice.setExcludeScene(false);
			newDevice.setSynchState(1);
			newDevice.setDeviceType(dev.getDeviceType());
			newDevice.setDeviceId(dev.getDeviceId());
			newDevice.setDeviceInfo(dev.getDeviceInfo());
			newDevice.setDeviceState(deviceStates.getJSONObject(dev.getDeviceId()).toString());
			newDevice.setDeviceChangeCounter(dev.getDeviceChangeCounter());
			newDevice.setDeviceLocation(dev.getDeviceLocation());
			
			devices.add(newDevice);
        }
        
        // Saved before setScene, which reads the list back from storage.
        StorageHandler.getInstance().getSceneStorage().setDevices(sceneId, devices);
                
		if(syncScene) {
			setScene(sceneId);
		}
	}
	
	/**
	 * Pulls every scene of the user with PULL and merges each through applyDeviceStates. It then
	 * creates remotely each stored scene whose info flag is 0 and which the cloud did not return.
	 */
	public void synchScene() {
		
		try {
			String userId = UserManager.getInstance().getHandler().getUserId();
			String token = UserManager.getInstance().getHandler().getToken();
			
			if(userId == null || token == null)
				return;
			
			StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId();
			
			
			JSONObject reqJO = new JSONObject();
			reqJO.put("userId", userId);
			reqJO.put("action", "PULL");
			reqJO.put("token", token);
			
			String response = RESTUtil.sendPostRequest("https://api.cloud.example/api/scenes", reqJO.toString());
			
			if(response.isEmpty()) {
				return;
			}
			
			JSONObject respJO = new JSONObject(response);
			if(!respJO.isNull("conresult")) {
				Log.e("synch", "connection not availble");
				Thread.sleep(500);
		    	if(retryCount++ < 5)
		    		synchScene();
				return;
			}
			
			retryCount = 0; 
			
			try {
        		String scene = respJO.getString("scene");
        		JSONObject respJA = new JSONObject("{\"devs\":"+scene+"}");
        		JSONArray sceneJA = respJA.getJSONArray("devs");
        		
        		Map<String, String> syncedScenes = new HashMap<String, String>();
        		
        		for(int i = 0; i < sceneJA.length(); i++) {
        			JSONObject sceneJO = sceneJA.getJSONObject(i);
        			applyDeviceStates(sceneJO);
        			String sceneId = sceneJO.getString("sceneId");
        			
        			sceneId = sceneId.substring(sceneId.indexOf("_") + 1);
        			// Keyed by the stripped name so it can be matched against local scene names
        			// below.
        			syncedScenes.put(sceneId, sceneId);
        		}
        		
    			// Scene names come from the scene storage but the flag comes from the info
    			// storage; a name without info is skipped.
    			for(String sceneName : StorageHandler.getInstance().getSceneStorage().getScenes()) {
    				Scene sceneInfo = StorageHandler.getInstance().getSceneInfoStorage().getScene(sceneName);
    				if(sceneInfo != null && sceneInfo.getSynchState() == 0) {
    					if(!syncedScenes.containsKey(sceneName))
    						createScene(sceneName);
    				}
    			}
            }catch(Exception e) {
            	// A JSON error in any cloud scene lands here, leaving later scenes unmerged and no
            	// scenes created.
            	Log.e("Sysncherror",e.getMessage());
            }
			
		}catch(Exception e) {
			Log.e("RuleSynch","Error in rule synch"+e.getMessage());	
		}
	}
	
}
