/*
 * Fetches one device's operation history from the cloud analytics endpoint for a time window and
 * turns it into OperationState objects. The constructor fixes the window in milliseconds and the
 * device id; getReport picks the fetch by report type. The operation fetch sends the window in
 * seconds, retries failed connections through retryCount, and flattens the per-subdevice state
 * lists into the states field, which it returns.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.OperationState;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportOperation {

    private String reportId;
    private long startTime;
    private long endTime;
    private String deviceId;
    /**
     * Collects parsed states and is returned itself, so a second fetch on the same instance
     * appends to it.
     */
    private List<OperationState> states;
    private int retryCount = 0;

    public ReportOperation(long startTime, long endTime, String deviceId){
        this.startTime = startTime;
        this.endTime = endTime;
        this.deviceId = deviceId;
        states = new ArrayList<>();
    }

    /**
     * Returns null for missing credentials, an empty reply, a Failure result, an empty states
     * array, exhausted retries or any exception; otherwise returns the filled states list.
     */
    private List<OperationState> fetchOperationReport() {

        try {
            String id = UserManager.getInstance().getHandler().getUserId();
            String token = UserManager.getInstance().getHandler().getToken();
            if (id != null && token != null) {
                StorageHandler.getInstance().getPropertyStorage().getProperty("myhome").getPropertyId();
                JSONObject g = new JSONObject();
                g.put("userId", id);
                g.put("ownerId",id);
                g.put("action", "DEVICE_OPERATION");
                g.put("token", token);
                g.put("deviceId",deviceId);
                // The window goes out in whole seconds; for example 90500 ms becomes 90, with the
                // remainder dropped.
                g.put("startTime",startTime/1000);
                g.put("endTime",endTime/1000);
                String response = RESTUtil.sendPostRequest("https://api.cloud-service.example/qi/analytics", g.toString());
                if (response.isEmpty()){
                    return null;
                }


                JSONObject result = new JSONObject(response);
                if (!result.isNull("conresult")){
                    Log.e("synch", "connection not availble");
                    // Failures at counts 0 to 4 retry after 500 ms, so the sixth consecutive
                    // failure gives null. The counter is never reset, so it limits retries for the
                    // instance as a whole.
                    if (retryCount ++ < 5){
                        Thread.sleep(500);
                        return fetchOperationReport();
                    }
                    return null;
                }

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("result").equals("Failure")){
                        return null;
                    }
                    JSONObject jrule =  json.getJSONObject("result");
                    JSONArray sdns = jrule.getJSONArray("states");
                    if (sdns.length() ==0){
                        return null;
                    }
                    OperationState s;
                    // Each outer element is one subdevice (sdn) with its sdnStates list, and every
                    // state becomes one OperationState tagged with this device and that subdevice;
                    // two subdevices with 3 and 2 states give 5 entries.
                    for (int i=0;i < sdns.length();i++ ){
                            String subdevice = ((JSONObject)sdns.get(i)).getString("sdn");
                            JSONArray states = ((JSONObject)sdns.get(i)).getJSONArray("sdnStates");
                            for (int j=0;j<states.length();j++){
                                s = new OperationState();
                                s.setDeviceId(deviceId);
                                s.setSubDeviceId(subdevice);
                                // tse comes back in seconds and is scaled to milliseconds, e.g. 90
                                // becomes 90000.
                                s.setEndts(((JSONObject)states.get(j)).getLong("tse")*1000);
                                s.setNewState(((JSONObject)states.get(j)).getString("ns"));
                                s.setLastModifiedBy(((JSONObject)states.get(j)).getString("lmb"));
                                this.states.add(s);
                            }
                    }
                    return this.states;
                } catch (Exception ex2) {
                    Log.e("Sysncherror", ex2.getMessage());
                }
            }
        } catch (Exception ex) {
            Log.e("RuleSynch", "Error in rule synch" + ex.getMessage());
        }
        return null;
    }

    /**
     * Dispatches on the ReportingJob type constants; any other string returns null without a
     * request.
     */
    public List<OperationState> getReport(String type){
        switch (type){
            case ReportingJob.CONNECTIONSTATE:
                return fetchConnectionReport();
            case ReportingJob.OPERATION:
                return fetchOperationReport();
            default:
                return null;
        }
        
    }

    private List<OperationState> fetchConnectionReport() {
        return null;
    }
}
