/*
 * Synchronises devices between local storage and the cloud device endpoint on CloudQueueExecutor's
 * executor, and the constructor used decides the work: one delete, a full synch of properties then
 * all stored devices, one device, or a list of devices. Every request is a JSON POST with userId,
 * token and an action (GET, CREATE, SET or DELETE), and a reply counts as successful when its raw
 * text contains "success". The counters are instance state shared by the helpers and are packed
 * into the SynchReport that run hands to the listener and to SynchManager in its finally block.
 * Several paths start a PropertySynchJob instead of sending a device when the device's property id
 * contains its device id.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.LocationBuilder;
import com.jalbenix.app.quarkifihome.service.gateway.RuleSvcManager;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.CloudQueueExecutor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSynchJob implements Runnable {
    /**
     * Gets synchStarted before any work and synchCompleted with the final report afterwards, on
     * the executor thread.
     */
    private SynchJobListener listener;

    private List<Device> devices;

    /**
     * Single-device target; with devices null it selects pushDeviceChanges or reconcileDevice
     * depending on onlyDetails.
     */
    private Device device=null;

    /**
     * When set, run performs only the DELETE and ignores the other targets.
     */
    private Device deviceToDelete=null;

    /**
     * Incremented by deleteDevice when the reply contains "success".
     */
    private int deletedCount=0;

    /**
     * Incremented on successful CREATE replies in synchAllDevices and pushDeviceChanges.
     */
    private int createdCount=0;

    /**
     * Incremented on successful SET replies in synchAllDevices, pushDeviceChanges and
     * reconcileDevice.
     */
    private int updatedCount=0;

    private int skippedCount=0;

    private int conflictCount=0;

    private int errorCount=0;

    private boolean onlyDetails=false;

    /**
     * Retry counter for fetchCloudDevice on "conresult" replies; the check retryCount++<4 lets
     * values 0 to 3 pass, so up to four retries before it returns null.
     */
    private int retryCount=0;

    /**
     * Retry counter for pushDeviceChanges on "conresult" replies; up to four recursive retries,
     * and it is set back to 0 as each level of the recursion returns.
     */
    private int pushRetryCount=0;

    /**
     * When set to true, a single-device job takes the pushDeviceChanges path in run() instead of
     * reconcileDevice.
     */
    public void setOnlyDetails(boolean onlyDetails) {
        this.onlyDetails=onlyDetails;
    }

    /**
     * No target set, so run synchs properties and then all stored devices.
     */
    public DeviceSynchJob(SynchJobListener listener) {
        this.listener = listener;
    }

    public DeviceSynchJob(Device dev, SynchJobListener listener){
        this.listener=listener;
        device=dev;
    }

    public DeviceSynchJob(List<Device> devices, SynchJobListener listener) {
        this.listener = listener;
        this.devices = devices;
    }

    /**
     * Only deviceToDelete is filled, so run takes the DELETE path for dev.
     */
    public DeviceSynchJob(Device dev, SynchJobListener listener, boolean delete){
        this.listener=listener;
        deviceToDelete=dev;
    }

    @Override
    public void run() {

        // run returns as soon as the work is queued; everything below runs later on the executor's
        // thread.
        CloudQueueExecutor.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.synchStarted();
                    // Branch order matters: a pending delete wins, then no target (full synch),
                    // then a single device, then a list.
                    if(deviceToDelete!=null){ Log.e("Synchjob","delete deletion triger");
                        deleteDevice(deviceToDelete);
                    }
                    else if(device==null && devices==null){
                        synchProperties();
                        synchAllDevices();
                    }
                    else if(devices==null && device!=null){
                        if(onlyDetails==true) {
                            pushDeviceChanges(device);
                        }
                        else{
                            reconcileDevice(device);
                        }
                    }
                    else if(device==null && devices!=null) {
                        // The catch sits outside this loop, so an exception for one device stops
                        // the loop and the remaining devices are not reconciled.
                        for (Device d : devices) {
                            reconcileDevice(d);
                        }
                    }

                }
                catch(Exception ex){
                    // Only the message is logged; the counts gathered before the failure are still
                    // reported below.
                    Log.e("Synchjob","message formation error"+ex.getMessage());
                }
                finally {
                    // In finally so the listener and SynchManager receive a report even after an
                    // exception or an early return.
                    SynchReport repo=new SynchReport(deletedCount,createdCount,updatedCount,skippedCount,conflictCount,errorCount);
                    listener.synchCompleted(repo);
                    SynchManager.getInstance().setComplete(repo);
                }

            }
        });

    }
    /**
     * Sends a DELETE carrying the full device JSON; when no user is logged in (userId or token
     * null) it returns without a request and nothing is counted.
     */
    private void deleteDevice(Device deleteDevice) throws JSONException{

        String userId= UserManager.getInstance().getHandler().getUserId();
        String token=UserManager.getInstance().getHandler().getToken();
        if(userId==null || token==null){
            return;
        }

        JSONObject data=new JSONObject();
        data.put("userId",userId);
        data.put("action","DELETE");
        data.put("token",token);

        data.put("device",deleteDevice.getJSON());

        String response= RESTUtil.sendPostRequest("https://api.cloud-service.example/api/device",data.toString());
        if(response.contains("success")){
            deletedCount++;
        }
    }
    /**
     * An empty cloud list creates every CLOUD-make local device; a failed fetch skips both. Otherwise the cloud
     * details are pulled into local devices that still lack them, and then local devices whose
     * details differ are pushed. The scene synch is queued at the end unless a return comes first.
     */
    private void synchAllDevices() throws Exception{

        String userId=UserManager.getInstance().getHandler().getUserId();
        String token=UserManager.getInstance().getHandler().getToken();
        if(userId==null || token==null){
            return;
        }

        // Read from device storage; a null list skips both branches below.
        List<Device> localDeviceList=getStoredDevices();

        // fetchCloudDevices returns null on a status error, a connection failure or a parse
        // failure, and null skips both branches below.
        List<JSONObject> cloudDeviceList=fetchCloudDevices();

        // A non-null but empty cloud list is taken to mean the cloud holds no devices, so local
        // CLOUD devices are created there; a non-empty list goes to the merge branch.
        if(cloudDeviceList!=null && cloudDeviceList.size()==0 && localDeviceList!=null){
            for(Device dev:localDeviceList){

                if(dev.getMake().equals("CLOUD")) {
                    JSONObject data = new JSONObject();
                    data.put("userId", userId);
                    data.put("action", "CREATE");
                    data.put("token", token);

                    dev.setOwnerId(userId);
                    // Returning here ends synchAllDevices, so later devices in the list are not
                    // created and the scene synch at the end is not queued.
                    if(dev.getPropertyId().contains(dev.getDeviceId())){
                        PropertySynchJob psj=new PropertySynchJob();
                        ActionExecutor.execute(psj);
                        return;
                    }
                    data.put("device", dev.getJSON());
                    Log.e("synch","creating device in cloud"+dev.getJSON());
                    String response = RESTUtil.sendPostRequest("https://api.cloud-service.example/api/device", data.toString());
                    if (response.contains("success")) {
                        createdCount++;
                    }
                }
            }
        }
        else if(cloudDeviceList!=null && localDeviceList!=null) {

            // Matches each cloud entry to local devices by deviceId; only a local device whose
            // getDeviceInfoR is "{}" is filled from the cloud copy, so devices that already have
            // details keep them.
            for (JSONObject jsObj : cloudDeviceList) {
                for(Device dev:localDeviceList){
                    if (dev.getDeviceId().equals(jsObj.getString("deviceId"))) {
                        if(dev.getDeviceInfoR().equals("{}")) {
                            dev.setDeviceLocation(jsObj.getString("deviceLocation"));
                            // An unknown location is registered with the location name used as
                            // both arguments to addLocation.
                            if (!LocationBuilder.getInstance().getAllLocations().contains(dev.getDeviceLocation())) {
                                StorageHandler.getInstance().getLocationStorage().addLocation(dev.getDeviceLocation(), dev.getDeviceLocation());
                            }
                            // The local device info becomes the string form of the cloud's
                            // deviceInfo.extra object, the same form isCloudCopyDifferent later
                            // compares against.
                            dev.setDeviceInfo(jsObj.getJSONObject("deviceInfo").getJSONObject("extra").toString());
                            Property p1=StorageHandler.getInstance().getPropertyStorage().getProperty("myhome");
                            // Uses the property stored under "myhome"; a missing property skips
                            // the property synch.
                            if(p1!=null && p1.getPropertyId().contains(dev.getDeviceId())){
                                PropertySynchJob psj=new PropertySynchJob();
                                ActionExecutor.execute(psj);
                            }
                            dev.setMake(jsObj.getString("make"));
                            dev.setName(jsObj.getString("name"));
                            // Persists the merged device before registering its rule actions.
                            StorageHandler.getInstance().getDeviceStorage().modifyDevice(dev);
                            RuleSvcManager.getInstance().addActions(dev);
                        }
                    }
                }
            }

            // isCloudCopyDifferent removes each matched entry from cloudDeviceList, so each cloud
            // entry is compared once; a local device with no cloud entry counts as unchanged and
            // is not pushed.
            for (Device dev : localDeviceList) {
                boolean diffFound = isCloudCopyDifferent(cloudDeviceList, dev);
                if (diffFound && dev.getMake().equals("CLOUD")) {
                    JSONObject data=new JSONObject();
                    data.put("userId", userId);
                    data.put("action", "SET");
                    data.put("token", token);

                    dev.setOwnerId(userId);

                    // As in the create branch, this return stops the remaining pushes and the
                    // scene synch.
                    if(dev.getPropertyId().contains(dev.getDeviceId())){
                        PropertySynchJob psj=new PropertySynchJob();
                        ActionExecutor.execute(psj);
                        return;
                    }

                    data.put("device", dev.getJSON());
                    String response= RESTUtil.sendPostRequest("https://api.cloud-service.example/api/device",data.toString());
                    if(response.contains("success")){
                        updatedCount++;
                    }
                }
            }
        }

        SceneSynchJob ssj=new SceneSynchJob("SYNCH");
        ActionExecutor.execute(ssj);

    }

    /**
     * Chooses among three paths after fetching the cloud copy: a null fetch result sends a CREATE;
     * a device whose synchState is not -1 and whose info is not "{}" and location is not empty
     * sends a details-only SET, only when synchState is 0; anything else takes the cloud copy into
     * the local device. Success sets synchState to 1 and persists the device.
     */
    private void pushDeviceChanges(Device dev)throws Exception{
        String userId = UserManager.getInstance().getHandler().getUserId();
        String token = UserManager.getInstance().getHandler().getToken();
        if (userId == null || token == null) {
            return;
        }

        // Reset so fetchCloudDevice gets its full four retries for this device.
        retryCount=0;
        JSONObject jProp = fetchCloudDevice(dev);
        Log.e("synch","synching cloud device");
        // A null result is also what fetchCloudDevice returns on an error status, an unparsable
        // reply, exhausted retries or no login, so any of those leads to a CREATE attempt.
        if (jProp == null && dev!=null) {
            Log.e("synch","synching cloud device device is null");
            JSONObject data = new JSONObject();
            data.put("userId", userId);
            data.put("action", "CREATE");
            data.put("token", token);

            dev.setOwnerId(userId);

            if(dev.getPropertyId().contains(dev.getDeviceId())){
                PropertySynchJob psj=new PropertySynchJob();
                ActionExecutor.execute(psj);
                return;
            }

            data.put("device", dev.getJSON());
            Log.e("synch","creating device in cloud"+dev.getJSON());
            String response = RESTUtil.sendPostRequest("https://api.cloud-service.example/api/device", data.toString());
            // A non-null "conresult" field marks the connection as unavailable; this path waits
            // 2000 ms before retrying the whole method.
            JSONObject resp=new JSONObject(response);
            if(!(resp.isNull("conresult"))){
                Log.e("synch","connection not availble");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                }
                if(pushRetryCount++<4) {
                    pushDeviceChanges(dev);
                }
                pushRetryCount=0;
                return;
            }
            if (response.contains("success")) {
                dev.setSynchState(1);
                StorageHandler.getInstance().getDeviceStorage().modifyDevice(dev);
                createdCount++;
            }

        }
        else if(dev.getSynchState()!=-1 && (!dev.getDeviceInfoR().equals("{}")) && (!dev.getDeviceLocationR().isEmpty())){
            // Only synchState 0 sends anything here; other states that reach this branch leave the
            // device untouched.
            if(dev.getSynchState()==0){
                JSONObject data = new JSONObject();
                data.put("userId", userId);
                data.put("action", "SET");
                data.put("token", token);

                dev.setOwnerId(userId);

                if(dev.getPropertyId().contains(dev.getDeviceId())){
                    PropertySynchJob psj=new PropertySynchJob();
                    ActionExecutor.execute(psj);
                    return;
                }

                // The property id is replaced with that of the "myhome" property, and only
                // getDetailsJSON is sent rather than the full getJSON.
                dev.setPropertyId(StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId());
                data.put("device", dev.getDetailsJSON());
                String response = RESTUtil.sendPostRequest("https://api.cloud-service.example/api/device", data.toString());

                JSONObject resp=new JSONObject(response);
                if(!(resp.isNull("conresult"))){
                    Log.e("synch","connection not availble");
                    try {
                        // This retry waits 500 ms, shorter than the 2000 ms used for a failed
                        // CREATE.
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                    }
                    if(pushRetryCount++<4) {
                        pushDeviceChanges(dev);
                    }
                    pushRetryCount=0;
                    return;
                }
                if (response.contains("success")) {
                    updatedCount++;
                    dev.setSynchState(1);
                    StorageHandler.getInstance().getDeviceStorage().modifyDevice(dev);
                }
            }
        }
        else{
            // Reached when the cloud copy exists but the local device has synchState -1, info "{}"
            // or an empty location; location, info, make and name are overwritten from the cloud.
            dev.setDeviceLocation(jProp.getString("deviceLocation"));
            if (!LocationBuilder.getInstance().getAllLocations().contains(dev.getDeviceLocation())) {
                StorageHandler.getInstance().getLocationStorage().addLocation(dev.getDeviceLocation(), dev.getDeviceLocation());
            }
            dev.setDeviceInfo(jProp.getJSONObject("deviceInfo").getJSONObject("extra").toString());
            dev.setMake(jProp.getString("make"));
            dev.setName(jProp.getString("name"));
            // Cloud state is taken only when the local state is still "{}", so a state already
            // held locally is kept.
            if(dev.getDeviceStateR().equals("{}")){
                dev.setDeviceState(jProp.getString("deviceState"));
            }
            dev.setSynchState(1);
            StorageHandler.getInstance().getDeviceStorage().modifyDevice(dev);
            // fireDeviceReady runs after the device is persisted with synchState 1.
            DeviceStore.getInstance().fireDeviceReady(dev);
            RuleSvcManager.getInstance().addActions(dev);
        }

        // at the end of every device creation or update a scene synch is called
        SceneSynchJob ssj=new SceneSynchJob("SYNCH");
        // The early returns above skip this scene synch.
        ActionExecutor.execute(ssj);

    }

    /**
     * First runs pushDeviceChanges to create or pull the device, then fetches the cloud copy again
     * and sends the full device JSON as a SET when the cloud change counter is lower. Example:
     * cloud 5, local 7 gives 5<7, so a SET is sent; with both at 7 nothing is sent.
     */
    private void reconcileDevice(Device dev) throws Exception {
        String userId = UserManager.getInstance().getHandler().getUserId();
        String token = UserManager.getInstance().getHandler().getToken();
        if (userId == null || token == null) {
            return;
        }

        pushDeviceChanges(dev);  //this is to set the device if newly added
        JSONObject jProp = fetchCloudDevice(dev);
        Log.e("synch","synching cloud device");
        // When fetchCloudDevice returns null, no SET is sent for this device.
        if (jProp != null && isCloudVersionOlder(jProp,dev) && dev.getMake().equals("CLOUD")) {
            JSONObject data=new JSONObject();
            data.put("userId", userId);
            data.put("action", "SET");
            data.put("token", token);

            if(dev.getPropertyId().contains(dev.getDeviceId())){
                PropertySynchJob psj=new PropertySynchJob();
                ActionExecutor.execute(psj);
                return;
            }

            dev.setOwnerId(userId);
            // Replaces the property id with that of the "myhome" property before serialising.
            dev.setPropertyId(StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId());

            data.put("device", dev.getJSON());
            String response= RESTUtil.sendPostRequest("https://api.cloud-service.example/api/device",data.toString());
            if(response.contains("success")){
                updatedCount++;
            }
        }
    }

    /**
     * Calls run directly instead of handing the job to ActionExecutor, so the property synch
     * finishes on this thread before synchAllDevices starts.
     */
    private void synchProperties() throws Exception{
        PropertySynchJob psj=new PropertySynchJob();
        psj.run();
    }


    /**
     * Finds the first cloud entry with the device's id; with none it returns false. The match is
     * removed from the caller's list, and the comparison is an exact string match of
     * deviceInfo.extra against getDeviceInfo, so any text difference, including key order, counts
     * as different.
     */
    private boolean isCloudCopyDifferent(List<JSONObject> cloudDevices, Device dev)
            throws JSONException {
        JSONObject selDev = null;
        for (JSONObject js : cloudDevices) {
            if (js.getString("deviceId").equals(dev.getDeviceId())) {
                selDev = js;
                break;
            }
        }

        if (selDev == null) {
            return false;
        }
        cloudDevices.remove(selDev);
        return !selDev.getJSONObject("deviceInfo").getJSONObject("extra").toString().equals(dev.getDeviceInfo());
    }

    private boolean isCloudVersionOlder(JSONObject cloudDev, Device dev) throws JSONException {
        Log.e("comparator",cloudDev.getInt("deviceChangeCounter") +" - "+dev.getDeviceChangeCounter());
        // Strict less-than, so equal counters mean the cloud is not older.
        return cloudDev.getInt("deviceChangeCounter") < dev.getDeviceChangeCounter();
    }

    /**
     * Sends a GET for one deviceId and returns the first cloud device object, or null on no login,
     * an unparsable reply, a non-null "status", retries exhausted on "conresult" (400 ms wait
     * each), an empty device array or a malformed "device" field.
     */
    private JSONObject fetchCloudDevice(Device dev) throws JSONException{
        String userId= UserManager.getInstance().getHandler().getUserId();
        String token=UserManager.getInstance().getHandler().getToken();
        if(userId==null || token==null){
            return null;
        }

        JSONObject data=new JSONObject();
        data.put("userId",userId);
        data.put("action","GET");
        data.put("token",token);
        data.put("deviceId",dev.getDeviceId());

        String response= RESTUtil.sendPostRequest("https://api.cloud-service.example/api/device",data.toString());

        JSONObject resp;
        try {
            resp=new JSONObject(response);
        } catch (JSONException jex) {
            Log.e("Sysncherror", "invalid device reply");
            return null;
        }
        // Any non-null "status" field is treated as an error and ends the fetch without retrying.
        if(!(resp.isNull("status"))){ System.out.println("Error as "+resp.getInt("status"));
            return null;
        }
        if(!(resp.isNull("conresult"))){
            Log.e("synch","connection not availble");
            try {
                Thread.sleep(400);
            } catch (InterruptedException ie) {
            }
            if(retryCount++<4) {
                return fetchCloudDevice(dev);
            }
            return null;
        }

        // A usable reply resets the counter so a later fetch starts with full retries.
        retryCount=0;
        if(response.isEmpty()){
            return null;
        }
        try {
            // The "device" field holds array text, so it is wrapped as {"devs": ...} to parse it
            // as a JSONArray; for "[{...},{...}]" the array has length 2 and only element 0 is
            // returned.
            JSONArray jsAr = new JSONObject("{\"devs\":"+resp.getString("device")+"}").getJSONArray("devs");

            JSONObject devObj=null;
            if (jsAr.length() > 0) {
                devObj=jsAr.getJSONObject(0);
            }
            return devObj;
        } catch (Exception jex) {
            Log.e("Sysncherror",jex.getMessage());
        }

        return null;
    }
    private List<Device> getStoredDevices(){
        return StorageHandler.getInstance().getDeviceStorage().getDevices();
    }
    /**
     * Same request and reply handling as fetchCloudDevice without a deviceId and without retrying:
     * a "conresult" reply returns null at once. All array elements are returned, and an empty
     * array yields an empty list, which synchAllDevices treats as the cloud holding no devices.
     */
    private List<JSONObject> fetchCloudDevices() throws JSONException {
        String userId= UserManager.getInstance().getHandler().getUserId();
        String token=UserManager.getInstance().getHandler().getToken();
        if(userId==null || token==null){
            return null;
        }

        JSONObject data=new JSONObject();
        data.put("userId",userId);
        data.put("action","GET");
        data.put("token",token);

        String response= RESTUtil.sendPostRequest("https://api.cloud-service.example/api/device",data.toString());
        JSONObject resp;
        try {
            resp=new JSONObject(response);
        } catch (JSONException jex) {
            Log.e("Sysncherror", "invalid device list reply");
            return null;
        }
        if(!(resp.isNull("status"))){ System.out.println("Error as "+resp.getInt("status"));
            return null;
        }
        if(!(resp.isNull("conresult"))){
            Log.e("synch","connection not availble");
            return null;
        }

        if(response.isEmpty()){
            return null;
        }
        try {
            List<JSONObject> deviceList = new ArrayList<>();
            JSONArray jsAr = new JSONObject("{\"devs\":"+resp.getString("device")+"}").getJSONArray("devs");

            for(int i=0;i<jsAr.length();i++) {
                deviceList.add(jsAr.getJSONObject(i));
            }
            return deviceList;
        } catch (Exception jex) {
            Log.e("Sysncherror",jex.getMessage());
        }

        return null;
    }
}
