/*
 * Pulls the user's device list from the cloud on a queue executor and reconciles it with the
 * locally stored devices. For each cloud device known locally, it decides whether the cloud or the
 * local details win, and uploads local edits when those win. It also adopts the cloud state and
 * connection status under set conditions, persists the device, and then fires the DeviceStore
 * listeners. Afterwards it removes local SWITCHMP devices that are missing from the cloud list and
 * queues a scene synch. The retry counts are instance fields shared by the recursive calls, and
 * the listener is told when the synch starts and when it completes.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.LocationBuilder;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.CloudQueueExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceSynchGetJob  class to hold all device level synch messages
 *
 *
 * Functional Behaviour:
 * -It is used to synchronise devices
 *
 * Peripheral Behaviour:
 * -SceneSynchJob for scene synch
 * -StorageHandler for device storage
 */
public class DeviceSynchGetJob implements Runnable {
	
	private int addedCount=0;
	private int updatedCount = 0;
	private int uploadedCount = 0;
	private int unchangedCount = 0;
	private int failedCount = 0;
	private int removedCount = 0;
	/**
	 * uploadRetries resets to 0 after any reply without conresult; fetchRetries is never reset, so
	 * the fetch retries are spent once per job instance.
	 */
	private int fetchRetries = 0;
	private int uploadRetries = 0;
	
	private SynchJobListener listener;
	
	public DeviceSynchGetJob(SynchJobListener listener){
		this.listener = listener;
	}

	/**
	 * method to synch devices
	 *
	 */
	@Override
	public void run() {

		// The work runs on CloudQueueExecutor instead of the calling thread. The finally block
		// reports the counts and marks SynchManager complete even when synchDevices throws.
		CloudQueueExecutor.executor.execute(new Runnable() {
			public void run() {
				try{
					listener.synchStarted();
					synchDevices();
				}
				catch(Exception e){
					Log.e("Synchjob", "message formation error"+ e.getMessage());
				}
				finally{
					SynchReport s = new SynchReport(addedCount,updatedCount,uploadedCount,unchangedCount,failedCount,removedCount);
					listener.synchCompleted(s);
					SynchManager.getInstance().setComplete(s);
				}
			}
		});

	}

	/**
	 * method to upload devices
	 *
	 */
	private void uploadDevice(Device device) throws JSONException{
		
		//get user id
		String userId = UserManager.getInstance().getHandler().getUserId();
		String token = UserManager.getInstance().getHandler().getToken();
    	//if user id does not exist return needs login
    	if(userId == null || token == null)
    		return;//handle new user login login
		JSONObject deviceReq = new JSONObject();
		deviceReq.put("userId",userId);
		deviceReq.put("action","SET");
		deviceReq.put("token",token);

		device.setOwnerId(userId);
		//check if the propertyid is good to synch then synch else leave for synch
		if(device.getPropertyId().contains(device.getDeviceId())){
			//do property synch first and then come back
			PropertySynchJob p = new PropertySynchJob();
			// When the device's property id still contains its own device id, a property synch is
			// queued and this device is not uploaded in this pass. Otherwise it gets the "myhome"
			// property id before the upload.
			ActionExecutor.execute(p);

			return;
		}
		else{
			device.setPropertyId(StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId());
		}

		deviceReq.put("device",device.getDetailsJSON());
		String url = "https://api.smarthome.example/api/device";
		String resp = RESTUtil.sendPostRequest(url,deviceReq.toString());
		JSONObject reply;
		try {
			reply = new JSONObject(resp);
		}
		catch(JSONException e) {
			Log.e("synch", "invalid upload reply");
			return;
		}
		// A reply carrying conresult is retried after 2 s while uploadRetries passes 0 to 3, which
		// allows at most 5 posts. After that the device is left as it was.
		if(!reply.isNull("conresult"))
		{
			Log.e("synch", "connection not availble");
			try
			{
				Thread.sleep(2000);
			}
			catch(InterruptedException e)
			{

			}
			if(uploadRetries++ < 4)
				uploadDevice(device);
			else{
				return;
			}
		}
		else{
			uploadRetries = 0;
			// Only a reply containing "success" counts as an upload and marks the device as
			// synched.
			if(resp.contains("success")){
				uploadedCount++;
				device.setSynchState(1);
				StorageHandler.getInstance().getDeviceStorage().modifyDevice(device);
			}
		}


	}

	/**
	 * method to synch multiple devices
	 *
	 */
	private void synchDevices() throws JSONException, InterruptedException{
		List<JSONObject> deviceList = fetchDeviceList();
			if(deviceList == null){
				// The list is null when credentials are missing, the reply is bad, status is set,
				// or the connection retries run out. The listener then gets this 404 report, and
				// run's finally block sends the counts report as well.
				SynchReport r = new SynchReport(404);
				listener.synchCompleted(r);
				return;
			}
			List<String> ids = new ArrayList<String>();
			
		for(JSONObject tempDev : deviceList){
			ids.add(tempDev.getString("deviceId"));

			Device device = (StorageHandler.getInstance()
							.getDeviceStorage().getDevice(tempDev.getString("deviceId")));
			//device not known locally so skip it
			if(device == null){
				continue;
			}

			Log.e("dev details", device.getDeviceId());
			List<String> locations = LocationBuilder.getInstance().getAllLocations();
            String locationName = tempDev.getString("deviceLocation");
            if(!locations.contains(locationName)&&!locationName.isEmpty())
                StorageHandler.getInstance().getLocationStorage().addLocation(locationName,locationName);

			//Set cloud properties if local is not altered
			if(device.getSynchState() == 1 || device.getSynchState() == -1 || device.getSynchState() == 0 && device.getDeviceLocationR().isEmpty() && device.getDeviceInfoR().equals("{}")){
				// The enclosing test groups as state 1, or state -1, or (state 0 with an empty
				// location and info "{}"), and in those cases the cloud values win. A state-0
				// device with only one of location or info set matches neither this branch nor the
				// upload branch.
				if(!device.getDeviceLocationR().equals(tempDev.getString("deviceLocation"))){
					device.setDeviceLocation(tempDev.getString("deviceLocation"));
					locations = LocationBuilder.getInstance().getAllLocations();
	                if(!locations.contains(device.getDeviceLocation()))
	                    StorageHandler.getInstance().getLocationStorage().addLocation(device.getDeviceLocation(),device.getDeviceLocation());
				}

				if(!device.getDeviceInfo().equals(tempDev.getJSONObject("deviceInfo").getJSONObject("extra").toString()))
					device.setDeviceInfo(tempDev.getJSONObject("deviceInfo").getJSONObject("extra").toString());

				if(!device.getMake().equals(tempDev.getString("make")))
					device.setMake(tempDev.getString("make"));
				if(!device.getName().equals(tempDev.getString("name")))
					device.setName(tempDev.getString("name"));
			}
			else if(device.getSynchState() == 0 && !device.getDeviceLocationR().isEmpty() && !device.getDeviceInfoR().equals("{}")){
				//need to update cloud
				uploadDevice(device);
			}
			
			boolean num = false;
			String oldState = "{}";
			//take the cloud state when the device came online or when away from home
			if(!device.isConnectionState() && tempDev.getBoolean("connectionState") || !WifiStateNotifier.getInstance().isAtAhome())
			{
				//set changeCount and deviceState
				device.setDeviceChangeCounter(tempDev.getLong("deviceChangeCounter"));//get set last change
				// Taken when the local device was offline and the cloud reports it online, or
				// whenever the phone is away from home. The previous state is kept so that state
				// listeners get both the old and the new state.
				oldState = device.getDeviceState();
				device.setDeviceState(tempDev.getString("deviceState"));
				num = true;
			}

			boolean bln = false;
			boolean n = false;
			
			
			// Three checks set the connection state. A locally offline device takes the cloud
			// value, and a cloud "online" value is always taken. A cloud "offline" value is taken
			// only when lastAlive is more than 180000 ms old; e.g. a device seen alive 60 s ago
			// stays online.
			if(!device.isConnectionState())
			{
				//take connection state from cloud
				device.setConnectionState(tempDev.getBoolean("connectionState"));
				n = device.isConnectionState();
				// bln is set here even when the cloud also reports offline, so in that case the
				// connection listeners fire with false.
				bln = true;
			}
			
			Boolean connState = tempDev.getBoolean("connectionState");
			if(connState)
			{
				//take connection state from cloud
				device.setConnectionState(tempDev.getBoolean("connectionState"));
				n = device.isConnectionState();
				bln = true;
				
			}
			//offline in cloud and not seen alive for 3 minutes
			if(!connState && System.currentTimeMillis() - device.getLastAlive() > 180000L)
			{
				device.setConnectionState(tempDev.getBoolean("connectionState"));
				n = device.isConnectionState();
				bln = true;
			}
				
			
			// Every matched device is marked synched and stored before any listener fires.
			device.setSynchState(1);
			StorageHandler.getInstance().getDeviceStorage().modifyDevice(device);
			
			if(num == true)
				DeviceStore.getInstance().fireDeviceStateListeners(device, oldState, device.getDeviceState());//latest state update
			if(bln == true)
				DeviceStore.getInstance().fireDeviceConnectionListeners(device, n);
		
		}
		
		Collection<Device> devices = ((StorageHandler.getInstance()).getDeviceStorage().getDevices());
		for(Device d : devices){
			// A local device missing from the cloud list is removed only when its type is SWITCHMP
			// (in any letter case), and it is marked make "DEAD" first; other types stay.
			if(!ids.contains(d.getDeviceId()))
			{
				if(d.getDeviceType().equalsIgnoreCase("SWITCHMP"))
				{
					d.setMake("DEAD");
					DeviceStore.getInstance().removeDevice(d);
				}
			}

		}
		//start scene synch
		
		ActionExecutor.execute(new SceneSynchJob("SYNCH"));
	}

	/**
	 * method to fetch all devices from cloud
	 *
	 */
	private List<JSONObject> fetchDeviceList() throws JSONException{
		//get user id
		String userId = UserManager.getInstance().getHandler().getUserId();
		String token = UserManager.getInstance().getHandler().getToken();
    	//if user id does not exist return needs login
    	if(userId == null || token == null)
    		return null;//handle new user login login
		JSONObject deviceReq = new JSONObject();
		deviceReq.put("userId",userId);
		deviceReq.put("action","GET");
		deviceReq.put("token",token);
		String url = "https://api.smarthome.example/api/device";
		String resp = RESTUtil.sendPostRequest(url,deviceReq.toString());


		JSONObject reply;
		try {
			reply = new JSONObject(resp);
		}
		catch(JSONException e) {
			Log.e("Sysncherror", "invalid device list reply");
			return null;
		}
		if(!reply.isNull("status"))
		 {
			return null;
		 }

		if(!reply.isNull("conresult"))
		{
			Log.e("synch", "connection not availble");
			// This test passes for 0 to 4, so there are up to 5 retries 500 ms apart (6 requests
			// in all).
			if(fetchRetries++ < 5){
				try
				{
					Thread.sleep(500);
				}
				catch(InterruptedException e)
				{

				}

				return fetchDeviceList();
			}
			else
				return null;
		}
		else{
			if(resp.isEmpty())
				return null;
			try {
            	List<JSONObject> devices = new ArrayList<JSONObject>();
            	// The "device" field is read as text and wrapped as {"devs": ...} so that it
            	// parses as an array; e.g. [{"deviceId":"a"},{"deviceId":"b"}] yields two
            	// JSONObjects.
            	resp = "{\"devs\":"+reply.getString("device")+"}";
            	JSONObject details = new JSONObject(resp);
            	JSONArray devicesarr = details.getJSONArray("devs");
            	for(int i=0;i<devicesarr.length();i++){
            		devices.add(devicesarr.getJSONObject(i));
            	}

            	return devices;

        	}
        	catch(Exception e)
        	{
				// A single malformed element makes the whole fetch return null, which leads
				// synchDevices to send the 404 report.
				Log.e("Sysncherror", e.getMessage());
        		return null;
        	}
		}
			
	}

}
