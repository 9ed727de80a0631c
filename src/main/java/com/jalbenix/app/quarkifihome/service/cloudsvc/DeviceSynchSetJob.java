/*
 * Pushes one device's state to the cloud device endpoint as a SET and records the outcome in the
 * device's SwitchStateMap progress entry. run calls pushDeviceState on the caller's thread, then
 * in finally reports a SynchReport to the listener, unless a connection-failure report was already
 * sent, and always to SynchManager. The payload is built from the stored copy of the device, given
 * the incoming state and a change counter two above the incoming one, with stateJson replacing
 * deviceState when it is supplied.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.network.controller.SwitchStateMap;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSynchSetJob implements Runnable {
    private SynchJobListener listener;

    private Device device=null;

    private int deletedCount=0;

    private int createdCount=0;

    private int updatedCount=0;

    private int skippedCount=0;

    private int conflictCount=0;

    private int errorCount=0;

    /**
     * When non-null, parsed as a JSON object and sent as deviceState in place of the device's own
     * state.
     */
    private String stateJson=null;

    /**
     * Set once retries run out and an error report has been sent, so finally does not send a
     * second synchCompleted; SynchManager still gets the report.
     */
    private boolean reportSuppressed=false;

    /**
     * The check retryCount++<5 allows five retries, each after a 500 ms sleep.
     */
    private int retryCount=0;


    public DeviceSynchSetJob(Device dev, SynchJobListener listener){
        this.listener=listener;
        device=dev;
    }

    public DeviceSynchSetJob(Device dev, String stateJson, SynchJobListener listener){
        this.listener=listener;
        device=dev;
        this.stateJson=stateJson;
    }

    @Override
    public void run() {
        try {
            listener.synchStarted();
            if (device != null) {
                pushDeviceState(device);
            }

        }
        catch(Exception ex){
            Log.e("Synchjob","message formation error"+ex.getMessage());
        }
        finally {
            SynchReport repo=new SynchReport(deletedCount,createdCount,updatedCount,skippedCount,conflictCount,errorCount);
            if(!reportSuppressed) {
                listener.synchCompleted(repo);
            }
            SynchManager.getInstance().setComplete(repo);
        }


    }

    private void pushDeviceState(Device devOnline) throws JSONException,InterruptedException {
        String userId=UserManager.getInstance().getHandler().getUserId();
        String token=UserManager.getInstance().getHandler().getToken();
        // Not logged in: the progress entry, if any, shows NOT_LOGGED and nothing is sent.
        if(userId==null || token==null){
            if(SwitchStateMap.stateMap.get(devOnline.getDeviceId())!=null)
                SwitchStateMap.stateMap.get(devOnline.getDeviceId()).setProgressType(SwitchStateMap.ProgressType.NOT_LOGGED);
            return;
        }
        Device device=StorageHandler.getInstance().getDeviceStorage().getDevice(devOnline.getDeviceId());
        Log.e("existing lcc","" +device.getDeviceChangeCounter());
        Log.e("got lcc",""+devOnline.getDeviceChangeCounter());
        // Drops stale requests: incoming counter 10 with stored 12 gives 12<=12, so it returns
        // without sending; stored 11 goes ahead.
        if(devOnline.getDeviceChangeCounter()+ 2L<=device.getDeviceChangeCounter()){
            return ;
        }
        if(device.getMake().equals("CLOUD")) {
            JSONObject data = new JSONObject();
            data.put("userId", userId);
            data.put("action", "SET");
            data.put("token", token);

            if (device.getPropertyId().contains(device.getDeviceId())) {
                PropertySynchJob psj = new PropertySynchJob();
                ActionExecutor.execute(psj);
                return;
            }
            device.setOwnerId(userId);
            device.setPropertyId(StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId());

            Log.e("lcc before sending",""+device.getDeviceChangeCounter());
            // The stored counter is set to incoming+2 only while the JSON is built and restored
            // before the request, while the state set from devOnline is kept.
            Long originalLcc=device.getDeviceChangeCounter();
            device.setDeviceChangeCounter(devOnline.getDeviceChangeCounter()+ 2L);
            Log.e("lcc after sending",""+device.getDeviceChangeCounter());
            Log.e("state before sending",""+device.getDeviceState());
            device.setDeviceState(devOnline.getDeviceState());
            Log.e("state after sending",""+device.getDeviceState());
            data.put("device", device.getJSON());
            JSONObject jobj=data.getJSONObject("device");
            if (stateJson != null) {
                JSONObject devJson = device.getJSON();
                devJson.put("deviceState", new JSONObject(stateJson));
                data.put("device", devJson);
                Log.e("data going out",""+ devJson.toString());
            } else {
                Log.e("data going out",""+ jobj.toString());
            }
            device.setDeviceChangeCounter(originalLcc);
            String response = RESTUtil.sendPostRequest("https://api.cloud-service.example/api/device", data.toString());
            JSONObject resp=new JSONObject(response);
            // "conresult" signals no connection; after the retries the entry shows
            // NETWORK_UNAVAILABLE and the listener gets a report with error code 400.
            if(!(resp.isNull("conresult"))){
                Log.e("synch","connection not availble");

                if(retryCount++<5) {
                    Thread.sleep(500);
                    pushDeviceState(devOnline);
                }
                else{
                    if(SwitchStateMap.stateMap.get(devOnline.getDeviceId())!=null)
                        SwitchStateMap.stateMap.get(devOnline.getDeviceId()).setProgressType(SwitchStateMap.ProgressType.NETWORK_UNAVAILABLE);
                    reportSuppressed=true;
                    SynchReport sr=new SynchReport();
                    sr.setErrorCode(400);  //to notify connection error
                    listener.synchCompleted(sr);
                }
                return;
            }

            // A successful SET leaves the entry WAITING_NOTIF; any other reply marks it
            // NOT_LOGGED.
            if (response.contains("success")) {
                updatedCount++;
                if(SwitchStateMap.stateMap.get(devOnline.getDeviceId())!=null)
                SwitchStateMap.stateMap.get(devOnline.getDeviceId()).setProgressType(SwitchStateMap.ProgressType.WAITING_NOTIF);
            }
            else{
                if(SwitchStateMap.stateMap.get(devOnline.getDeviceId())!=null)
                    SwitchStateMap.stateMap.get(devOnline.getDeviceId()).setProgressType(SwitchStateMap.ProgressType.NOT_LOGGED);
            }
        }
        else{
            // Devices whose make is not CLOUD are never sent; their entry is marked NOT_ENABLED.
            if(SwitchStateMap.stateMap.get(devOnline.getDeviceId())!=null) SwitchStateMap.stateMap.get(devOnline.getDeviceId()).setProgressType(SwitchStateMap.ProgressType.NOT_ENABLED);
        }

    }

}
