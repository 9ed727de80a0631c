/*
 * Sends requested switch states straight to devices over CoAP while the phone is on the home
 * network, and batches rapid requests per device. broadcast parses the device's JSON state into a
 * per-device cache and starts one background task for that device. Further requests made while
 * that task is pending merge their keys into the cached JSON instead of starting another task. The
 * task skips the local send when the server is reachable. Otherwise it waits, encodes the merged
 * state with a DataControl key and posts it, then either releases the device or starts a follow-up
 * task if the cache changed in the meantime. Both maps are guarded by the singleton's monitor,
 * which broadcast and the task's synchronized blocks share.
 */
package com.jalbenix.app.quarkifihome.service.broadcast;

import android.os.AsyncTask;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.util.DataControl;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceBroadcaster.java
 *
 * Functional Behaviour:
 * - deal with device update requuest and contacts the device
 *
 * Peripheral Behaviour:
 *- device store listener to know about state change and connection changes
 */
public class DeviceBroadcaster {
    private static DeviceBroadcaster instance = new DeviceBroadcaster();
    /**
     * A device id is present here while its SwitchActionTask is in flight; the value is always
     * true, so only the key matters.
     */
    private ConcurrentHashMap<String, Boolean> pendingDevices = new ConcurrentHashMap<String, Boolean>();
    /**
     * Per device id, the JSON state to send next; it is removed together with the pendingDevices
     * entry.
     */
    private ConcurrentHashMap<String, JSONObject> cachedStates = new ConcurrentHashMap<String, JSONObject>();


    private DeviceBroadcaster(){

    }

    public static DeviceBroadcaster getInstance(){
        return instance;
    }

   public void addListener(DeviceStoreListener l){
        DeviceStore.getInstance().addListener(l);
   }

    /**
     * method to trigge device  switch state change
     *
     * @param d - device details
     *
     */
    public void requestChange(Device d){
        broadcast(d);
    }

    /**
     * method to broadcast device state change
     *
     * @param d - device details
     *
     */
    private synchronized void broadcast(Device d){
        // Away from the home network the request is dropped: nothing is cached and no task starts.
        if(!WifiStateNotifier.getInstance().isAtAhome()){
            return;
        }

        if(pendingDevices.get(d.getDeviceId()) == null){
            pendingDevices.put(d.getDeviceId(),true);
            try {
                JSONObject cachedState = new JSONObject(d.getDeviceState());
                cachedStates.put(d.getDeviceId(),cachedState);
            } catch (JSONException e) {
                Log.e("DeviceBroadcast","Failed to parse in broadcast" + e.getMessage());
                // Clearing the pending flag when the state string fails to parse lets the next
                // request for this device start a fresh task, instead of merging into a cache
                // entry that was never written.
                pendingDevices.remove(d.getDeviceId());
                return;
            }
            if(WifiStateNotifier.getInstance().isAtAhome())
                new SwitchActionTask(d).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else{
            //merge the new state into the pending one
            try {
                JSONObject cached = cachedStates.get(d.getDeviceId());
                JSONObject update = new JSONObject(d.getDeviceState());
                // Keys from the new state overwrite matching cached keys, and other keys are
                // added; e.g. cached {"a":1,"b":0} with update {"b":1} becomes {"a":1,"b":1}, so
                // the running task sends the combined state.
                for (@SuppressWarnings("unchecked")Iterator<String> iter = update.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    cached.put(key, update.get(key));
                }
            } catch (JSONException e) {
                Log.e("DeviceBroadcast","Failed to parse in broadcast" + e.getMessage());
            }
        }
    }

    private class SwitchActionTask extends AsyncTask<Void, Void, Long> {

        Device d;
        String deviceState;
        private int retryCount = 0;

        public SwitchActionTask(Device d){
            this.d = d;
            this.deviceState = d.getDeviceState();
            Log.e("RuleActionTask", " SWitch action  task triggered for " + deviceState);
        }

        private void sendWithRetry(String uri, String payload, final int numRetries) {
            try {
                Log.e("RuleActionTask", " SWitch action  task triggered for " + deviceState);
                CoapClient client = new CoapClient(uri);
                client.useNONs();//use non confirmable
                client.setTimeout(500L);//timeout set to 500 ms
                CoapResponse response = client.post(payload,0); //content format 0 (text/plain)
                Log.e("RuleActionTask", " push data invoked");
                if(response==null){ //this could be due to factors like wrong url
                    Log.e(("CALL made"), "failure..calling again" + retryCount);

                    // retryCount is a field kept across the recursive calls; with numRetries 5
                    // this test passes for 0 to 4, giving up to 5 retries (6 sends in all), each
                    // 1.5 s apart.
                    if( retryCount++ < numRetries ){
                        //wait before retrying

                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendWithRetry(uri,payload,numRetries);
                    }
                }
                else{
                    Log.e(("CALL made"), "seccess");
                    retryCount = 0;

                }
            } catch (Exception e) {
            }
            return ;
        }


        @Override
        protected Long doInBackground(Void... params) { //actual logic happens here
            try {
                //first step check if server available if yes than no need to move ahead

                if( WifiStateNotifier.getInstance().checkServerReachability()){
                    Log.e("RuleActionTask", " Server is reachable ");
                    // When the server is reachable the task sends nothing locally and only
                    // releases the device, under the same monitor as broadcast so that a
                    // concurrent merge cannot interleave.
                    synchronized (DeviceBroadcaster.this) {
                        cachedStates.remove(d.getDeviceId());
                        pendingDevices.remove(d.getDeviceId());
                    }
                    return 0L;
                }


                Log.e("RuleActionTask", " Server is not reachable.. can trigger.. " );

                Log.e("RuleActionTask", " Waiting for sleep...." );
                // The 2 s pause lets further requestChange calls for this device merge into the
                // cached state, so they go out in this one send.
                Thread.sleep(2000);
                // This replaces the state captured in the constructor, so the payload carries
                // every merge made up to this point.
                synchronized (DeviceBroadcaster.this) { deviceState = cachedStates.get(d.getDeviceId()).toString(); }

                String payloadString = DataControl.encode(deviceState, DataControl.retrieveCorrectKey());

                Log.e("RuleActionTask", " Attempting to trigger switch action");

                // sendWithRetry returns either after a response or after its retries run out, and
                // the task continues the same way in both cases.
                sendWithRetry("coap://" + d.getHostName() + ":5683/v1/f/setSwitch", payloadString,5);



                synchronized (DeviceBroadcaster.this) {
                    // Comparing the cache with the string that was sent detects merges made during
                    // the send. If there were none, the device is released. Otherwise a new task
                    // waits again and sends the updated cache, while the pending flag stays set.
                    if (deviceState.equals(cachedStates.get(d.getDeviceId()).toString())) {
                        cachedStates.remove(d.getDeviceId());
                        pendingDevices.remove(d.getDeviceId());
                    } else {
                        // state merged during the send goes out in a follow-up task
                        new SwitchActionTask(d).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }


            } catch (Exception e) {
                Log.e("RuleActionTask", " Failed to set switch action" + e.getMessage());
            }

            return 0L;
        }
    }

}
