/*
 * Links the locally stored "myhome" property to a parent property id kept in the cloud and tells a
 * listener whether it did. run needs credentials, fetches the first remote property, and skips
 * homes whose owner id is "local". A remote parentPropertyId of "p" makes it generate a new id,
 * push it with the home's ids, and store the home only after the push succeeds; any other remote
 * value is copied into the home and stored. Each branch ends with reportAdded or reportUnchanged,
 * and caught exceptions report unchanged.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.util.DataControl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyKeyJob implements Runnable{

    /**
     * Connection retry counter shared by fetchProperty and pushProperty; run resets it before
     * pushing.
     */
    private int retryCount;
    /**
     * Receives a SynchReport from run, called on whichever thread runs the job.
     */
    private SynchJobListener listener;

    public PropertyKeyJob(SynchJobListener listener) {
        this.retryCount = 0;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            String userId = UserManager.getInstance().getHandler().getUserId();
            String token = UserManager.getInstance().getHandler().getToken();
            if ( userId == null || token == null) {
                this.reportUnchanged();
                return;
            }
            JSONObject remotProp = this.fetchProperty();
            if (remotProp==null){
                this.reportUnchanged();
                return;
            }
            Property myHome = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome");
            // Homes still owned by "local" are not linked.
            if (myHome.getOwnerId().equals("local")){
                this.reportUnchanged();
                return;
            }else{
                String parentId = remotProp.getString("parentPropertyId");
                // "p" is treated as having no parent yet, so a fresh key from
                // DataControl.generatekey becomes the parent id and is pushed.
                if (parentId.equals("p")){

                    myHome.setParentPropertyId(DataControl.generatekey());
                    // Reset because fetchProperty leaves the counter at however many retries it
                    // used.
                    this.retryCount = 0;
                    boolean result = this.pushProperty(myHome);
                    if (!result){
                        this.reportUnchanged();
                        return;
                    }else{
                        // Stored only after the push succeeds, so a failed push leaves the stored
                        // home's parent id unchanged.
                        StorageHandler.getInstance().getPropertyStorage().setProperty("myhome",myHome);
                        this.reportAdded();
                    }
                }else{
                    // Any other remote id is adopted locally without a push.
                    myHome.setParentPropertyId(remotProp.getString("parentPropertyId"));
                    StorageHandler.getInstance().getPropertyStorage().setProperty("myhome",myHome);
                    this.reportAdded();
                }

            }




        }catch (Exception e){

            Log.e("Startupsetup","error in post token"+e.getMessage());
            this.reportUnchanged();

        }
    }

    /**
     * Posts a GET for the user's property and returns the first element of its property array.
     * Returns null on missing credentials, a status field, used-up retries, an empty array or any
     * exception.
     */
    private JSONObject fetchProperty() {
        String userId = UserManager.getInstance().getHandler().getUserId();
        String token = UserManager.getInstance().getHandler().getToken();
        if ( userId == null || token == null) {
            return null;
        }
        try {
            JSONObject inputJSON = new JSONObject();
            inputJSON.put("userId", userId);
            inputJSON.put("action", "GET");
            inputJSON.put("token", token);
            String cb = RESTUtil.sendPostRequest("https://api.cloud.example/api/property", inputJSON.toString());

            JSONObject op = new JSONObject(cb);
            // A status field ends the fetch with null, with no retry.
            if (!op.isNull("status")) {
                System.out.println("Error as " + op.getInt("status"));
                return null;

            }
            if (!op.isNull("conresult")) {
                Log.e("synch", "connection not availble");
                // Up to 5 retries, 500 ms apart; an interrupt during the sleep goes to the catch
                // below and yields null.
                if (this.retryCount++ < 5) {
                    Thread.sleep(500);
                    return this.fetchProperty();
                } else {
                    return null;
                }
            }

            if (cb.isEmpty()) {
                return null;
            }
            // the property field holds a JSON array as a string; wrap it to parse
            JSONObject prop = new JSONObject("{\"props\":" + op.getString("property") + "}");

            // For example, a property value of "[{...}]" is parsed as {"props":[{...}]}; a value
            // that is not a JSON array makes getJSONArray throw, which yields null.
            JSONArray props = prop.getJSONArray("props");

            // Only index 0 is used, and an empty array gives null.
            if (props.length() > 0) {
                return props.getJSONObject(0);
            }
        }catch (Exception e){
            Log.e("Sysncherror",e.getMessage());
        }

            return null;
    }

    /**
     * Posts a SET carrying the owner, property and parent ids; returns true only when the response
     * has neither status nor conresult.
     */
    private boolean pushProperty(Property property) throws JSONException {
        String userId = UserManager.getInstance().getHandler().getUserId();
        String token = UserManager.getInstance().getHandler().getToken();
        JSONObject payload = new JSONObject();
        payload.put("ownerId",userId);
        payload.put("propertyId",property.getPropertyId());
        payload.put("parentPropertyId",property.getParentPropertyId());


        JSONObject inputObj = new JSONObject();

        inputObj.put("userId",userId);
        inputObj.put("action","SET");
        inputObj.put("token",token);
        inputObj.put("property",payload);

        String cb=RESTUtil.sendPostRequest("https://api.cloud.example/api/property", inputObj.toString());
        JSONObject op = new JSONObject(cb);
        if (!op.isNull("status")){
            System.out.println("Error as "+op.getInt("status"));
            return false;

        }
        if (!op.isNull("conresult")){
            Log.e("synch","connection not availble");
            if (this.retryCount++ < 5){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return this.pushProperty(property);
            }else{
                return false;
            }
        }
        if (cb.isEmpty()){
            return false;
        }else{
            return true;
        }

    }


    /**
     * propertyAdded set to 1 reports that the home got a parent id; reportUnchanged sends 0.
     */
    private void reportAdded(){
        SynchReport report = new SynchReport();
        report.setPropertyAdded(1);
        listener.synchCompleted(report);

    }
    private void reportUnchanged(){
        SynchReport report = new SynchReport();
        report.setPropertyAdded(0);
        listener.synchCompleted(report);

    }


}
