/*
 * Sends infrared codes and air-conditioner settings to a named device over CoAP. Each launch
 * method builds one JSON string per command, looks up the device's host name through
 * StorageHandler, and starts a SwitchActionTask on AsyncTask's thread pool, which posts the
 * commands one by one and retries ones that get no reply. One shared instance holds the activity,
 * progress dialog, pressed button and stamp counter, and each call overwrites them, so the latest
 * call owns the dialog and button. clear() ends a sequence on the UI thread by closing the dialog,
 * restoring the button's background and moving the counter on.
 */
package com.jalbenix.app.quarkifihome.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class IRDispatcher {

    /**
     * Built eagerly when the class loads, so every caller works on the same activity, dialog,
     * button and counter.
     */
    private static final IRDispatcher instance = new IRDispatcher();
    /**
     * Used by show(), clear() and the failure toast; it must be set before any of them runs, since
     * clear() calls runOnUiThread on it.
     */
    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Restyled and dropped by clear() only when a dialog is still showing; launchAC and the launch
     * overloads set it.
     */
    private View buttonView;
    /**
     * Stamped into payloads as "cntr". It only ever grows, and each payload built or re-stamped
     * here carries a higher value than the one before. Stamps take nextCounter, which increments
     * and reads in one synchronized step; incrementCounter only moves the counter on.
     */
    private volatile int counter;

    private IRDispatcher() {
        counter = 0;
    }

    public static IRDispatcher getInstance() {
        return instance;
    }

    /**
     * Posted to the UI thread because the dialog and button may only be touched there. Once the
     * dialog is dismissed the field is null, so a second clear() does nothing and does not move
     * the counter again.
     */
    public void clear() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    if (buttonView != null) {
                        buttonView.setBackgroundResource(R.drawable.buttonshape_boundary_orange);
                        buttonView = null;
                    }
                    incrementCounter();
                }
            }
        });
    }

    /**
     * Always shows the dialog, then sends the given commands to the functionName endpoint. When
     * isJson is set, only the first command passes through DataControl.encode before sending.
     */
    public void cmdExecute(Activity activity,List<String> commands,String functionName , boolean isJson, String name, boolean silent, DeviceCallable callable) {
        incrementCounter();
        this.activity=activity;
        show();
        Device device = StorageHandler.getInstance().getDeviceStorage().getDevice(name);
        Log.e("Sending to ip", device.getHostName());
        new SwitchActionTask(device, commands,functionName, isJson, silent, callable).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Shows no dialog itself; the overloads without a callback call show() first. Counter example:
     * at 10 it rises to 11 here, then two non-empty arrays get stamps 12 and 13.
     */
    public void launch(Activity activity, View button, int[] rawData, int[] rawData1, int[] rawData2, String name, String trig, String trigger, DeviceCallable callable) throws Exception {
        incrementCounter();
        this.activity = activity;
        this.buttonView = button;
        Log.e("Sending code", formatCodes(rawData));
        List<String> commandRawData = new ArrayList<>();
        // Empty arrays add no command. If all three are empty the list is empty, commands.get(0)
        // throws in doInBackground, and the callback gets "Incorrect data".
        if (rawData.length > 0) {
            addRawData(rawData, commandRawData, trig, trigger);
        }
        if (rawData1.length > 0) {
            addRawData(rawData1, commandRawData, trig, trigger);
        }
        if (rawData2.length > 0) {
            addRawData(rawData2, commandRawData, trig, trigger);
        }
        Device device = StorageHandler.getInstance().getDeviceStorage().getDevice(name);
        Log.e("Sending to ip", device.getHostName());
        new SwitchActionTask(device, commandRawData,"setSwitch", false, true, callable).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends one command whose fields are acMake, temp, isOff and cntr; for example temp 24 with
     * isOff false gives a payload carrying "temp":24 and "isOff":false. The dialog appears only
     * when silent is false.
     */
    public void launchAC(Activity activity, View button, String make, boolean isOff, int temp, String name, DeviceCallable callable, boolean silent) throws Exception {
        this.activity = activity;
        this.buttonView = button;
        if (!silent) {
            show();
        }
        List<String> commandRawData = new ArrayList<>();
        JSONObject obj = new JSONObject();
        obj.put("acMake", make);
        obj.put("temp", temp);
        obj.put("isOff", isOff);
        obj.put( "cntr", nextCounter());
        commandRawData.add(obj.toString());
        Log.e("Sending code", obj.toString());
        Device device = StorageHandler.getInstance().getDeviceStorage().getDevice(name);
        Log.e("Sending to ip", device.getHostName());
        new SwitchActionTask(device, commandRawData,"setSwitch", false, true, callable).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setActivity(Activity activity) {
        this.activity=activity;
    }

    /**
     * One task per send sequence: index points at the command being sent and retryCount counts
     * failed posts of that command.
     */
    private class SwitchActionTask extends AsyncTask<Void, Void, Long> {

        Device device;
        String functionName;
        boolean isJson;
        List<String> commands;
        DeviceCallable callback;
        int index = 0;

        public SwitchActionTask(Device device, List<String> commands,String functionName,boolean isJson, boolean repeat, DeviceCallable callable) {
            this.device = device;
            this.functionName= functionName;
            this.isJson = isJson;
            this.commands = commands;
            this.callback = callable;
            Log.e("SwitchActionTask", " SWitch action  task triggered for " + commands);
        }

        private int retryCount = 0;

        /**
         * Calls itself for each retry and for each next command, so a whole sequence runs on the
         * task's background thread.
         */
        private void sendCommand(String uri, String payload, int attempts) {
            try {
                CoapClient coapClient = new CoapClient(uri);
                // Sends non-confirmable messages with a 500 ms timeout and content format 0
                // (text/plain); post returns null when no reply arrives in that time.
                coapClient.useNONs();
                coapClient.setTimeout(500L);
                CoapResponse coapResponse = coapClient.post(payload,0);
                Log.e("SwitchActionTask", " push data invoked");
                if (coapResponse == null) {
                    Log.e("CALL made", "failure.."+"calling again"+retryCount);
                    // With attempts 5, the count goes 0 to 4 on five retries, and the sixth
                    // failure finds 5 < 5 false and gives up, so one command gets at most six
                    // posts, 1.2 s apart.
                    if(retryCount++<attempts){
                        try {
                            Thread.sleep(1200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendCommand(uri,payload,attempts);
                    }
                    else {

                        // The "Not reachable" callback and the toast run on the UI thread, unlike
                        // the success callback below.
                        clear();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if(callback!=null)callback.finish("Not reachable");
                                Toast.makeText(activity,
                                        "Device not reachable!!!", Toast.LENGTH_LONG).show();



                            }
                        });
                    }
                } else {
                    // Runs on the background thread, once for each command that gets a reply.
                    if(callback!=null)callback.finish(coapResponse.getResponseText());
                    Log.e("CALL made", "seccess");
                    if (commands.size() > index + 1) {
                        // A new command starts with a fresh retry budget.
                        retryCount=0;
                        index++;
                        try {
                            Thread.sleep(1200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        payload = commands.get(index);
                        JSONObject trigObj = new JSONObject(payload);
                        // Each next command is parsed as a JSON object and gets a new stamp in
                        // place of the one it was built with: with stamps 12 and 13 from launch,
                        // the second command goes out with 14. A string that is not a JSON object
                        // throws and ends in the catch below.
                        trigObj.put("cntr", nextCounter());

                       sendCommand(uri, trigObj.toString(),attempts);
                    } else {

                        clear();
                        retryCount=0;

                    }

                }

            } catch (Exception e) {
                // Ends the sequence without calling the callback.
                Log.e("SwitchActionTask", " Failed to send switch action" + e.getMessage());
                clear();
            }
        }

        @Override
        protected Long doInBackground(Void... params) {


            try {
                Log.e("SwitchActionTask", " Attempting to trigger switch action");
                String payload = commands.get(index);
                if (isJson) {
                    payload = DataControl.encode(payload, DataControl.retrieveCorrectKey());
                }
                String uri = "coap://" + device.getHostName() + ":5683/v1/f/"+functionName;
                sendCommand(uri, payload, 5);
            } catch (Exception e) {
                Log.e("SwitchActionTask", " Failed to set switch action" + e.getMessage());
                // Reached when the first command cannot be read or encoded, for example an empty
                // list.
                clear();
                if(callback!=null)callback.finish("Incorrect data");

            }

            Log.e("Discoverrer", "Recovery triggered....");

            return 0L;
        }


    }


    /**
     * Creates a new dialog on every call and replaces the field, so clear() can dismiss only the
     * latest one; it must run on the UI thread with activity set.
     */
    public void show() {

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Sending Command..");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }

    /**
     * Used where a call only moves the counter on without stamping a payload.
     */
    private synchronized void incrementCounter() {
        counter++;
    }

    private synchronized int nextCounter() {
        return ++counter;
    }

    /**
     * For example {1, 2, 3} gives "[1,2,3]" and an empty array gives "[]".
     */
    private String formatCodes(int codes[]) {
        String data = "[";
        for (int i = 0; i < codes.length; i++) {
            if (i > 0) data += ",";
            data += codes[i];
        }
        data += "]";
        return data;
    }


    /**
     * The trig value names a second key that holds trigger: trig "t" and trigger "x" give the
     * fields "trig":"t" and "t":"x" next to rawData and cntr.
     */
    private void addRawData(int[] rawData, List<String> rawDataList, String trig, String trigger) throws Exception {
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();
        for (int i = 0; i < rawData.length; i++) {
            arr.put(i, rawData[i]);
        }
        obj.put("rawData", arr);
        obj.put( "cntr", nextCounter());
        obj.put("trig", trig);
        obj.put(trig, trigger);
        rawDataList.add(obj.toString());
    }

    /**
     * Same as the three-array launch, with a fourth array added as a fourth command when it is
     * non-empty.
     */
    public void launch(Activity activity, View button, int[] rawData, int[] rawData1, int[] rawData2, int[] rawData3, String name, String trig, String trigger, DeviceCallable callable) throws Exception {
        incrementCounter();
        this.activity = activity;
        this.buttonView = button;
        Log.e("Sending code", formatCodes(rawData));
        List<String> commandRawData = new ArrayList<>();
        if (rawData.length > 0) {
            addRawData(rawData, commandRawData, trig, trigger);

        }
        if (rawData1.length > 0) {
            addRawData(rawData1, commandRawData, trig, trigger);

        }
        if (rawData2.length > 0) {
            addRawData(rawData2, commandRawData, trig, trigger);

        }
        if (rawData3.length > 0) {
            addRawData(rawData3, commandRawData, trig, trigger);

        }
        Device device = StorageHandler.getInstance().getDeviceStorage().getDevice(name);
        Log.e("Sending to ip", device.getHostName());
        new SwitchActionTask(device, commandRawData,"setSwitch", false, true, callable).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the dialog and then delegates with no callback.
     */
    public void launch(Activity activity, View button, int[] rawData, int[] rawData1, int[] rawData2, String name, String trig, String trigger) throws Exception {
        this.activity = activity;
        show();
        launch(activity, button, rawData, rawData1, rawData2, name, trig, trigger, null);
    }

    public void launch(Activity activity, View button, int[] rawData, int[] rawData1, int[] rawData2, int[] rawData3, String name, String trig, String trigger) throws Exception {
        this.activity = activity;
        show();
        launch(activity, button, rawData, rawData1, rawData2, rawData3, name, trig, trigger, null);
    }


}
