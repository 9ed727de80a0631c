/*
 * Keeps one JSON preference entry, stored locally under synchKey, in step with its cloud copy. run
 * needs a signed-in user, reads the local entry and fetches the cloud one before deciding. If the
 * local entry is marked synchState LOCAL it is pushed and, on success, re-stored as CLOUD;
 * otherwise a non-empty cloud map replaces the local entry, also marked CLOUD. Both requests post
 * to the same preferences endpoint with an action of GET or SET and share one retry counter, and
 * any exception is logged and ends the run.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefernceSynchJob implements Runnable{

    /**
     * Both the local storage key and the cloud key of the preference; it must be set before run.
     */
    private String synchKey;
    /**
     * Connection retry counter shared by fetch and push.
     */
    private int retryCount;

    public PrefernceSynchJob(){
        retryCount = 0;
    }

    public String getSynchKey() {
        return synchKey;
    }

    public void setSynchKey(String synchKey) {
        this.synchKey = synchKey;
    }

    @Override
    public void run() {
        try {
            String userId = UserManager.getInstance().getHandler().getUserId();
            // Without a signed-in user nothing is read or written.
            if ( userId == null) {
                return;
            }
            JSONObject localVersion = StorageHandler.getInstance().getJSONStorage().getStorage(this.synchKey);
            // Fetched before the branch, so a fetch that throws ends the run even when a local
            // entry is waiting to be pushed.
            JSONObject cloudVersion = this.fetchPreferences();
            // Only an entry whose synchState is exactly "LOCAL" is pushed; empty entries, a
            // missing state or any other state take the cloud copy instead.
            if (localVersion !=null && localVersion.length() >0 && !localVersion.isNull("synchState") && localVersion.getString("synchState").equals("LOCAL")){
                if (this.pushPreferences(localVersion)){
                    // Marked CLOUD only after a successful push, so a failed push keeps the entry
                    // LOCAL for a later run.
                    localVersion.put("synchState","CLOUD");
                    StorageHandler.getInstance().getJSONStorage().setStorage(this.synchKey,localVersion);
                }
            }else{
                // A null cloud result, from an absent or empty preferencesMap, leaves the local
                // entry unchanged.
                if (cloudVersion!=null){
                    cloudVersion.put("synchState","CLOUD");
                    StorageHandler.getInstance().getJSONStorage().setStorage(this.synchKey,cloudVersion);


                }

            }

        }catch (Exception e){

            Log.e("Startupsetup","error in post token"+e.getMessage());

        }
    }

    /**
     * Posts a GET for synchKey and returns the preferencesMap object, or null when it is missing
     * or empty. Throws CloudUnresponsiveException on missing credentials, a status field or
     * used-up retries.
     */
    private JSONObject fetchPreferences() throws JSONException, CloudUnresponsiveException {
        String userId = UserManager.getInstance().getHandler().getUserId();
        String token = UserManager.getInstance().getHandler().getToken();
        if (userId == null || token == null){
            throw new CloudUnresponsiveException();
        }
        JSONObject inputJSON = new JSONObject();

        inputJSON.put("userId",userId);
        inputJSON.put("key",this.synchKey);
        inputJSON.put("action","GET");
        inputJSON.put("token",token);
        String cb=RESTUtil.sendPostRequest("https://api.cloud.example/api/preferences", inputJSON.toString());
        JSONObject op = new JSONObject(cb);
        // A conresult field means no connection, so the request is retried recursively after 500
        // ms. With the counter starting at 0 that gives 5 retries, or 6 requests, before giving
        // up.
        if (!op.isNull("conresult")){
            Log.e("synch","connection not availble");
            if (this.retryCount++ < 5){
                try{
                    Thread.sleep(500);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return this.fetchPreferences();
            }else{
                throw new PrefernceSynchJob.CloudUnresponsiveException();
            }
        }
        // Reset once connected, so the push that follows starts with its full retry budget.
        this.retryCount = 0;
        if (!op.isNull("status")){
            System.out.println("Error as "+op.getInt("status"));
            throw new PrefernceSynchJob.CloudUnresponsiveException();

        }
        if (cb.isEmpty()){
            throw new PrefernceSynchJob.CloudUnresponsiveException();
        }
        try {
            if (!op.isNull("preferencesMap") && op.getJSONObject("preferencesMap").length() > 0) {
                return op.getJSONObject("preferencesMap");
            }
        }catch (Exception e){
            Log.e("Sysncherror",e.getMessage());
        }

        return null;




    }

    /**
     * Posts a SET with the whole local entry as the value; returns true only when the response has
     * neither conresult nor status.
     */
    private boolean pushPreferences(JSONObject prefValue) throws JSONException {
        String userId = UserManager.getInstance().getHandler().getUserId();
        String token = UserManager.getInstance().getHandler().getToken();
        Log.e("set pref key","going to set pref key"+this.synchKey);
        JSONObject payload = new JSONObject();
        payload.put("ownerId",userId);
        JSONObject inputJSON = new JSONObject();

        inputJSON.put("userId",userId);
        inputJSON.put("key",this.synchKey);
        inputJSON.put("value",prefValue);
        inputJSON.put("action","SET");
        inputJSON.put("token",token);
        String cb=RESTUtil.sendPostRequest("https://api.cloud.example/api/preferences", inputJSON.toString());
        JSONObject op = new JSONObject(cb);
        if (!op.isNull("conresult")){
            Log.e("synch","connection not availble");
            // Same retry rule as fetchPreferences, but running out of retries returns false
            // instead of throwing.
            if (this.retryCount++ < 5){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return this.pushPreferences(prefValue);
            }else{
                return false;
            }
        }
        if (!op.isNull("status")){
            Log.e("propesyncherror","Error as "+op.getInt("status"));
            return false;
        }
        if (cb.isEmpty()){
            return false;
        }else{
            return true;
        }

    }

    private class CloudUnresponsiveException extends Exception{

        public CloudUnresponsiveException() {
            super();

        }

        @Override
        public String getMessage() {
            return "CLOUD SERVER NON RESPONSIVE";
        }
    }

}
