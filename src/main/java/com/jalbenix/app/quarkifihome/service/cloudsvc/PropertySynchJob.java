/*
 * Reconciles the user's home property between local storage and a cloud service, as a background
 * job. run reads the user id, loads the local property stored under "myhome" and fetches the cloud
 * copy. It then takes one of three paths: pull the cloud property down, create a new notification
 * key and cloud property, or only re-verify the notification registration. Every cloud call goes
 * through RESTUtil.sendPostRequest and treats a conresult member in the reply as a failed
 * connection, retrying after 500 ms. All helpers share the retryCount field, and each resets it
 * after a reply without conresult, so it acts as a per-request budget only while calls run one
 * after another.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertySynchJob implements Runnable {
    /**
     * Failed-connection count shared by the cloud calls in this job. With the test retryCount++ >=
     * 5 and a start of 0, failures at counts 0 to 4 retry, so the sixth consecutive failure ends
     * the attempt. A reply without conresult sets it back to 0.
     */
    private int retryCount = 0;

    /**
     * Assigns the property and owner to every device, stores them and synchronises them.
     */
    private void syncDevices(List<Device> devices, String nkey, String id) {
        for (Device d : devices) {
            d.setPropertyId(nkey);
            d.setOwnerId(id);
            // Each device's change counter goes up by one (3 becomes 4), and the device is saved
            // with the new property and owner before the synch starts.
            d.setDeviceChangeCounter(d.getDeviceChangeCounter()+1);
            StorageHandler.getInstance().getDeviceStorage().modifyDevice(d);
        }
        // The whole list goes to SynchManager only after every device is stored locally; the
        // listener only logs, so nothing in this job uses the synch result.
        SynchManager.getInstance().startSynch(devices, new SynchJobListener() {
            @Override
            public void synchStarted() {

            }

            @Override
            public void synchCompleted(SynchReport report) {
                Log.e("Startset", "Synch devices completed");
            }
        });

    }

    /**
     * Reads the cloud property with a GET action. A missing user id or token throws at once, a
     * conresult reply retries recursively within the shared limit, and a status member is a server
     * error that also throws. Returns the first listed property or null; run treats null as no
     * property in the cloud.
     */
    private JSONObject fetchCloudProperty() throws JSONException, CloudServerException {
        String id = UserManager.getInstance().getHandler().getUserId();
        String token = UserManager.getInstance().getHandler().getToken();

        if (id == null || token == null) {
            throw new CloudServerException();
        }
            JSONObject parent = new JSONObject();
            parent.put("userId", id);
            parent.put("action", "GET");
            parent.put("token", token);
            String response = RESTUtil.sendPostRequest("https://api.cloud-service.example/api/property", parent.toString());
            JSONObject result = new JSONObject(response);
            if (!result.isNull("conresult")){
                Log.e("synch", "connection not availble");
               if (retryCount++ >= 5){
                   throw new CloudServerException();
               }else{
                   try {
                       Thread.sleep(500);
                   } catch (InterruptedException e) {
                       e.printStackTrace();
                   }
                   // The recursive call re-reads the credentials and sends a fresh request; its
                   // result is returned as is, so the reset below runs only in the innermost
                   // successful call.
                   return fetchCloudProperty();
               }
            }
        retryCount=0;

            if (!result.isNull("status")) {
                System.out.println("Error as " + result.getInt("status"));
                throw new CloudServerException();
            }
            if (response.isEmpty()) {
                throw new CloudServerException();
            }
            try {
                String hdata = result.getString("property");
                // The property value's text is wrapped as the props member of a new object so it
                // can be read back as a JSONArray; only element 0 is used.
                JSONObject json = new JSONObject("{\"props\":" + hdata + "}");
                JSONArray rulearray = json.getJSONArray("props");
                if (rulearray.length() > 0) {
                    return rulearray.getJSONObject(0);
                }
            } catch (Exception ex) {
                Log.e("Sysncherror", ex.getMessage());
            }

        return null;
    }

    /**
     * Registers this device's Firebase id again with the user's notification group through a
     * VERIFY action. Without a user id, token or Firebase id it only logs and sends nothing; apart
     * from the conresult retry, the reply is only logged.
     */
    private void verifyNotifier() throws JSONException, CloudServerException {
        {
            String id = UserManager.getInstance().getHandler().getUserId();
            String token = UserManager.getInstance().getHandler().getToken();
            String firebaseid = UserManager.getInstance().getFirebaseId();
            if (id != null && token != null && firebaseid != null) {
                JSONObject parent = new JSONObject();
                parent.put("userId", id);
                parent.put("action", "VERIFY");
                parent.put("token", token);
                // registration_ids is a one-element JSON array holding this device's Firebase id.
                parent.put("registration_ids", new JSONArray(Arrays.asList(firebaseid)));
                String response = RESTUtil.sendPostRequest("https://api.cloud-service.example/api/notification", parent.toString());
                Log.e("Startsetup", "notifier created with " + response);
                JSONObject result = new JSONObject(response);
                if (!result.isNull("conresult")){
                    Log.e("synch", "connection not availble");
                    if (retryCount++ >= 5){
                        throw new CloudServerException();
                    }else{
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        verifyNotifier();
                    }
                }
                retryCount=0;

            } else {
                Log.e("synch", "user credential not set in verify notif");
            }
        }

    }

    /**
     * Runs the whole reconciliation. Any exception, including CloudServerException once retries
     * run out, is caught at the end and only logged, so a failed step ends the job without undoing
     * earlier local writes.
     */
    @Override
    public void run() {
        try {
            String id = UserManager.getInstance().getHandler().getUserId();
            // Without a signed-in user id nothing is read or sent.
            if (id == null) {
                return;
            }
            Property property = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome");
            JSONObject cproperty = fetchCloudProperty();
            // Pull path: there is no local property, or its owner is "local", and the cloud
            // returned one. The cloud owner and propertyId replace the local ones.
            if ((property == null || property.getOwnerId().equals("local")) && cproperty != null){
                //integrate the cloud property to local
                Log.e("Startset","Property in cloud pulling..");
                property = new Property();
                property.setOwnerId(cproperty.getString("ownerId"));
                property.setPropertyId(cproperty.getString("propertyId"));
                WiFiConnectionInfo wi = StorageHandler.getInstance().getWifiHandler().getWiFi();
                // wifiStored records whether a Wi-Fi record existed before one is built, so the
                // push below happens only when a key was actually stored.
                boolean wifiStored = wi != null;
                // A fresh record lets the cloud key be stored in the else branch even when the
                // device had none.
                if (wi == null){
                    wi = new WiFiConnectionInfo("_____","_____");
                }
                // With no ccs in the cloud, the stored local Wi-Fi key, if any, is pushed up. Otherwise the cloud
                // key overwrites the stored Wi-Fi key, so both sides hold the same value.
                if (cproperty.isNull("ccs")){
                    if (wifiStored) {
                        property.setCcs(wi.getKey());
                        setCloudKey(property);
                    }
                }else{
                    property.setCcs(cproperty.getString("ccs"));
                    wi.setKey(cproperty.getString("ccs"));
                    StorageHandler.getInstance().getWifiHandler().setWifi(wi);
                    Log.e("propsynch","Setting existing key from cloud..");
                }
                // The pulled property is saved before devices and notifications are touched, so
                // the ccs check after the branches reads the pulled values.
                StorageHandler.getInstance().getPropertyStorage().setProperty("myhome", property);
                syncDevices(StorageHandler.getInstance().getDeviceStorage().getDevices(), cproperty.getString("propertyId"), id);
                // The cloud propertyId is passed as the notification key, joining this device's
                // Firebase token to the existing group.
                addNotifier(cproperty.getString("propertyId"));
                // One rule pull per rule type (action, time, event) is handed to ActionExecutor as
                // a separate job.
                ActionExecutor.execute(new RuleSynchJob(null,"PULL", RuleSynchJob.TYPE.ACTION));
                ActionExecutor.execute(new RuleSynchJob(null,"PULL", RuleSynchJob.TYPE.TIME));
                ActionExecutor.execute(new RuleSynchJob(null,"PULL", RuleSynchJob.TYPE.EVENT));
            }
            else if (cproperty == null) {
                String nkey = createNotifier();
                Log.e("Startset", "Notification id created with " + nkey);
                if (nkey != null) {
                    // An existing local property is reused, so its name, address and other fields
                    // reach createCloudProperty.
                    if (property==null)
                        property = new Property();
                    WiFiConnectionInfo wi = StorageHandler.getInstance().getWifiHandler().getWiFi();
                    if (wi != null) {
                        property.setCcs(wi.getKey());
                    }
                    property.setOwnerId(id);
                    property.setPropertyId(nkey);
                    StorageHandler.getInstance().getPropertyStorage().setProperty("myhome", property);
                    syncDevices(StorageHandler.getInstance().getDeviceStorage().getDevices(), nkey, id);
                    createCloudProperty(property);
                }
            }
            else{
                //verify the notification id is available with cloud
                verifyNotifier();
            }
            // Runs after any path whenever the cloud had a property. Example: cloud ccs "A",
            // stored property ccs "B", Wi-Fi key "C": property ccs becomes "C" and is pushed.
            // After the pull path with a cloud ccs, the stored property and Wi-Fi key already hold
            // the cloud value and nothing is sent.
            if (cproperty != null) {
                Property property1 = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome");
                //if ccs is missing in cloud or differs, push the local key to cloud
                WiFiConnectionInfo wi = StorageHandler.getInstance().getWifiHandler().getWiFi();
                if (wi != null && (cproperty.isNull("ccs") || !cproperty.getString("ccs").equals(property1.getCcs()))) {
                    property1.setCcs(wi.getKey());
                    setCloudKey(property1);
                }
            }
        } catch (Exception ex) {
            Log.e("Startupsetup", "error in post token" + ex.getMessage());
        }

    }


    /**
     * Asks the cloud to CREATE a notification group for this device's Firebase id and returns its
     * notification_key, or null when the reply has none. Unlike verifyNotifier, credentials are
     * not checked before sending.
     */
    private String createNotifier() throws JSONException, CloudServerException {
        String id = UserManager.getInstance().getHandler().getUserId();
        String token = UserManager.getInstance().getHandler().getToken();
        String firebaseid = UserManager.getInstance().getFirebaseId();


        JSONObject parent = new JSONObject();
        parent.put("userId", id);
        parent.put("action", "CREATE");
        parent.put("token", token);
        parent.put("registration_ids", new JSONArray(Arrays.asList(firebaseid)));
        String response = RESTUtil.sendPostRequest("https://api.cloud-service.example/api/notification", parent.toString());
        Log.e("Startsetup", "notifier created with " + response);
        JSONObject result = new JSONObject(response);
        if (!result.isNull("conresult")){
            Log.e("synch", "connection not availble");
            if (retryCount++ >= 5){
                throw new CloudServerException();
            }else{
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return createNotifier();
            }

        }
        retryCount=0;
        if (!result.isNull("notification_key")) {
            return result.getString("notification_key");
        } else
            return null;
    }

    /**
     * Sends the property's ccs with a SET action. It never throws CloudServerException: running
     * out of retries returns false, a status member returns false, and otherwise the result is
     * true for a non-empty reply.
     */
    private boolean setCloudKey(Property property) throws JSONException {
        String id = UserManager.getInstance().getHandler().getUserId();
        String token = UserManager.getInstance().getHandler().getToken();

        Log.e("setcloudkey", "going to set cloud key");
        JSONObject pobject = new JSONObject();
        pobject.put("ownerId", id);
        pobject.put("propertyId", property.getPropertyId());
        pobject.put("ccs", property.getCcs());
        JSONObject parent = new JSONObject();
        parent.put("userId", id);
        parent.put("action", "SET");
        parent.put("token", token);
        parent.put("property", pobject);
        String response = RESTUtil.sendPostRequest("https://api.cloud-service.example/api/property", parent.toString());
        JSONObject result = new JSONObject(response);
        if (!result.isNull("conresult")){
            Log.e("synch", "connection not availble");
            if (retryCount++ >= 5){
                // The reset matters here because no exception ends the job, so later calls in run
                // would otherwise start with the exhausted count.
                retryCount = 0;
                return false;
            }else{
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return setCloudKey(property);
            }

        }
        retryCount = 0;
        if (!result.isNull("status")) {
            Log.e("propesyncherror", "Error as " + result.getInt("status"));
            return false;
        } else
            return !response.isEmpty();
    }

    /**
     * Adds this device to the notification group nkey with an ADD action and returns the
     * notification_key from the reply, or null. Here the registration id comes straight from
     * FirebaseInstanceId, not from UserManager as in the other notification calls.
     */
    private String addNotifier(String nkey) throws JSONException, CloudServerException {
        String id = UserManager.getInstance().getHandler().getUserId();
        String token = UserManager.getInstance().getHandler().getToken();
        String firebaseid = FirebaseInstanceId.getInstance().getToken();

        JSONObject parent = new JSONObject();
        parent.put("userId", id);
        parent.put("action", "ADD");
        parent.put("token", token);
        parent.put("notkey", nkey);
        parent.put("registration_ids", new JSONArray(Arrays.asList(firebaseid)));
        String response = RESTUtil.sendPostRequest("https://api.cloud-service.example/api/notification", parent.toString());
        Log.e("Startsetup", "notifier added with " + response);
        JSONObject result = new JSONObject(response);
        if (!result.isNull("conresult")){
            Log.e("synch", "connection not availble");
            if (retryCount++ >= 5 ){
                throw new CloudServerException();
            }else{
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return addNotifier(nkey);
            }
        }
        retryCount = 0;
        if (!result.isNull("notification_key")) {
            return result.getString("notification_key");
        } else
            return null;
    }

    /**
     * Creates the cloud copy of a newly keyed property, sending its descriptive fields with the
     * owner and id; ccs is added only when set. Missing credentials throw before any request.
     */
    private void createCloudProperty(Property property) throws JSONException, CloudServerException {
        String id = UserManager.getInstance().getHandler().getUserId();
        String token = UserManager.getInstance().getHandler().getToken();
        if (id == null || token == null){
            throw new CloudServerException();
        }

        JSONObject pobject = new JSONObject();
        pobject.put("ownerId", id);
        pobject.put("propertyId", property.getPropertyId());
        pobject.put("name", property.getName());
        pobject.put("type", property.getType());
        if (property.getCcs() != null)
            pobject.put("ccs", property.getCcs());
        pobject.put("address", property.getAddress());
        pobject.put("latitude", property.getLatitude());
        pobject.put("longitude", property.getLongitude());
        pobject.put("parentPropertyId", property.getParentPropertyId());
        JSONObject parent = new JSONObject();
        parent.put("userId", id);
        parent.put("action", "CREATE");
        parent.put("token", token);
        parent.put("property", pobject);
        String response = RESTUtil.sendPostRequest("https://api.cloud-service.example/api/property", parent.toString());
        JSONObject result = new JSONObject(response);
        if (!result.isNull("conresult")){
            Log.e("synch", "connection not availble");
            if (retryCount ++ >= 5){
                throw new CloudServerException();
            }else{
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                createCloudProperty(property);
            }
        }
        retryCount = 0;
    }

    /**
     * Signals that the cloud could not be reached or rejected a request; the fixed message is what
     * run's catch logs.
     */
    private class CloudServerException extends Exception {
        public CloudServerException() {
        }

        @Override
        public String getMessage() {
            return "CLOUD SERVER NON RESPONSIVE";
        }
    }
}
