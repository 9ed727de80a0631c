/*
 * Triggers one switch-relay or IR-blaster endpoint on a device and tracks the outcome in a
 * progress dialog. triggerSwitch seeds a fresh SwitchProgressView, then sends locally over WLAN
 * when at home (CoAP through ScenePushTask for switches, IRDispatcher for IR). It then also sends
 * through a cloud sync job, and finally shows the dialog with the collected fragment. Every send
 * path first registers the ref "deviceId.trigger" as -2 and later reports 0 or -1 through done(),
 * which writes to whatever progressView is current. triggerSwitch must therefore run before any
 * callback reaches done().
 */
package com.jalbenix.app.quarkifihome.ui.controller.scene;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jalbenix.app.quarkifihome.activity.SwitchProgressView;
import com.jalbenix.app.quarkifihome.service.cloudsvc.DeviceSynchSetJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.SceneFragment;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.DataControl;
import com.jalbenix.app.quarkifihome.util.DeviceCallable;
import com.jalbenix.app.quarkifihome.util.IRDispatcher;
import com.jalbenix.app.quarkifihome.util.IRJSONHelper;
import com.jalbenix.app.quarkifihome.util.PrefHandler;
import com.jalbenix.app.quarkifihome.util.WLANReport;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchLauncher {

    /**
     * Rebuilt on each triggerSwitch call; the local path adds at most one fragment and the cloud
     * path adds only when the list is still empty, so the dialog receives at most one entry per
     * trigger.
     */
    List<SceneFragment> fragments;

    private Activity activity;

    /**
     * Copied into each new progress view at trigger time.
     */
    private boolean locked = false;

    private DeviceGateway gateway;

    private SwitchProgressView progressView;

    public SwitchLauncher(Activity activity, DeviceGateway gateway) {
        new Handler();
        this.activity = activity;
        this.gateway = gateway;

    }

    /**
     * Reports the progress status for the given ref to the progress view.
     *
     * @param ref    device id and trigger name joined by "."
     * @param status -2 pending, 0 done, -1 failed
     */
    public void done(String ref, int status) {
        // Called from background threads (sync listeners, ScenePushTask) as well as the UI thread.
        // It throws if triggerSwitch has never run, because progressView is only created there.
        progressView.addRef(ref, status);

    }

    public boolean isLock() {
        return locked;
    }

    public void setLock(boolean isLock) {
        this.locked = isLock;
    }

    /**
     * Triggers a switch or IR action, locally over WLAN when at home and always via the cloud.
     *
     * @param triggerName key of the endpoint to trigger
     * @param willPoweron target value for the endpoint
     */
    public void triggerSwitch(String triggerName, Device device, String willPoweron) {
        // A new view per trigger, so late callbacks from an earlier trigger report into the newest
        // dialog.
        progressView = new SwitchProgressView();

        // Remembers the last triggered endpoint as "deviceId.trigger" under the SWITCH preference.
        PrefHandler.getInstance().write(activity, "SWITCH", device.getDeviceId() + "." + triggerName);
        try {
            // Seeds the dialog's start value from the current state, e.g. state {"r1":"false"}
            // with trigger r1 gives "false"; a JSON failure is only logged and triggering
            // continues.
            JSONObject currentInfo = new JSONObject(device.getDeviceState());
            if (!currentInfo.isNull(triggerName)) {
                progressView.setStartValue(currentInfo.getString(triggerName));
            }
        } catch (JSONException jex) {
            Log.e("JSON eeror", "prep dialog fail" + jex.getMessage());
        }
        progressView.setLock(locked);


        // The offline check comes after the view is prepared but before any send, so nothing is
        // shown and nothing is sent.
        if (!device.isConnectionState()) {
            showOfflineToast();
            return;
        }
        fragments = new ArrayList<SceneFragment>();

        // Decides whether the local WLAN path runs; the cloud path below runs either way.
        boolean atHome = WifiStateNotifier.getInstance().isAtAhome();

        String payload = "{}";
        if (atHome) {
            if (device.getDeviceType().contains("SWITCH")) {
                Device originalDevice = gateway.getDeviceStorage().getDevice(device.getDeviceId());

                SceneFragment fragment = new SceneFragment();
                fragment.setDeviceId(device.getDeviceId() + "." + triggerName);
                fragment.setDeviceName(originalDevice.getName());
                String msg = "{}";
                try {
                    // The local message carries only the one key, e.g. {"r1":"true"}. The cloud
                    // payload instead merges the key into the full stored state.
                    JSONObject info = new JSONObject();
                    info.put(triggerName, willPoweron);
                    msg = info.toString();
                    JSONObject relayInfo = new JSONObject(device.getDeviceInfo());
                    // A missing label only leaves the fragment unnamed; msg has already been
                    // built, so the send still happens.
                    fragment.setName(relayInfo.getString(triggerName));
                } catch (JSONException jex) {
                }
                fragment.setType(originalDevice.getDeviceType());
                fragment.setTargetValue(willPoweron);
                fragments.add(fragment);
                //show on local wlan
                progressView.addRef(device.getDeviceId() + "." + triggerName, -2);
                Device fromDevice = device;
                // Uses the thread pool executor so this task runs in parallel rather than queuing
                // behind other AsyncTasks.
                new ScenePushTask(fromDevice, msg, triggerName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                Log.e("scene", "triggering on wlan");

            } else if (device.getDeviceType().contains("IRBLAST")) {
                Device originalDevice = gateway.getDeviceStorage().getDevice(device.getDeviceId());

                SceneFragment fragment = new SceneFragment();
                fragment.setDeviceId(device.getDeviceId() + "." + triggerName);
                fragment.setDeviceName(originalDevice.getName());
                fragment.setTargetValue(willPoweron);
                String code = "{}";
                try {
                    JSONObject irInfo = new JSONObject(device.getDeviceInfo());
                    // The IR code stored under the trigger key becomes subKey for
                    // triggerIrCommand: the default brand for "ac", otherwise the lookup key for
                    // IR timings.
                    code = irInfo.getString(triggerName);
                    fragment.setName(triggerName);
                    fragment.setType(originalDevice.getDeviceType());
                    fragments.add(fragment);
                    //show on local wlan
                    progressView.addRef(device.getDeviceId() + "." + triggerName, -2);
                    Log.e("switch", "triggering on wlan");
                    // Any exception here, including a bad temperature in the target value, is only
                    // logged, and the cloud path still runs.
                    triggerIrCommand(triggerName, willPoweron, device, code);
                } catch (Exception jex) {
                    Log.e("switch trig error", jex.getMessage());

                }

            }

        } // end of triggring across wlan
        Log.e("scene", "triggering on cloud");

        // Captured before the cloud job starts, so the watcher can recognise any state event with
        // a higher counter as the result of this trigger.
        final long statuschangeCounter = device.getDeviceChangeCounter();
        // Any other device type returns here without showing the dialog.
        if (device.getDeviceType().contains("SWITCH") || device.getDeviceType().contains("IRBLAST")) {

            payload = "{}";
            if (device.getDeviceType().contains("SWITCH")) {
                Device originalDevice = gateway.getDeviceStorage().getDevice(device.getDeviceId());
                SceneFragment fragment = new SceneFragment();
                fragment.setDeviceId(device.getDeviceId() + "." + triggerName);
                fragment.setDeviceName(originalDevice.getName());
                fragment.setName("");
                fragment.setTargetValue(willPoweron);
                fragment.setType(originalDevice.getDeviceType());
                // Keeps the fragment built by the local path when one exists.
                if (fragments.size() == 0) {
                    fragments.add(fragment);
                }
                try {
                    JSONObject relayInfo = new JSONObject(device.getDeviceInfo());
                    fragment.setName(relayInfo.getString(triggerName));

                    // The cloud payload is the stored state with one key overwritten, e.g.
                    // {"r1":"false","r2":"true"} plus r1=true gives {"r1":"true","r2":"true"}.
                    JSONObject deviceInfo = new JSONObject(originalDevice.getDeviceState());
                    deviceInfo.put(triggerName, willPoweron);
                    payload = deviceInfo.toString();

                } catch (JSONException jex) {
                }
                // At home the local path has already registered this ref as pending, so it is
                // added here only for the cloud-only case.
                if (!atHome) {
                    progressView.addRef(device.getDeviceId() + "." + triggerName, -2);
                }
                final String ref = device.getDeviceId() + "." + triggerName;

                // The listener is attached before the job is queued, so a state event that arrives
                // quickly is still seen.
                final DeviceChangeWatcher watcher = new DeviceChangeWatcher(device.getDeviceId(), statuschangeCounter);
                DeviceStore.getInstance().addListener(watcher);
                ActionExecutor.execute(new DeviceSynchSetJob(originalDevice, payload, new SynchJobListener() {
                    @Override
                    public void synchStarted() {

                    }

                    @Override
                    public void synchCompleted(SynchReport synchReport) {
                        // This polling blocks whichever thread delivers synchCompleted while it
                        // waits for the watcher to see a newer state.
                        int i = 0;
                        // wait up to about 50 x 150 ms for the device state change to arrive
                        while (!watcher.isChanged()) {
                            // The check happens before incrementing, so i runs 0..49 through 50
                            // sleeps and the 51st check breaks, about 7.5 s in total.
                            if (i++ >= 50) {
                                break;
                            }
                            try {
                                Thread.sleep(150L);
                            } catch (Exception ignored) {
                            }
                        }

                        // Detached before reporting so the watcher does not stay registered in the
                        // store.
                        DeviceStore.getInstance().removeListener(watcher);
                        // A completed sync alone does not count as success; only an observed state
                        // event with a newer counter reports 0.
                        if (watcher.isChanged()) {
                            done(ref, 0);
                        } else {
                            done(ref, -1);
                        }
                    }
                }));

            } else {
                //IRblast
                try {
                    // Any exception in this block, such as no IR code under triggerName or
                    // malformed JSON, returns before the dialog is shown, even if a local IR send
                    // already started.
                    Device originalDevice = gateway.getDeviceStorage().getDevice(device.getDeviceId());
                    JSONObject irCodes = new JSONObject(originalDevice.getDeviceInfo());
                    JSONObject stateInfo = new JSONObject(device.getDeviceState());

                    SceneFragment fragment = new SceneFragment();
                    fragment.setDeviceId(originalDevice.getDeviceId() + "." + triggerName);
                    fragment.setDeviceName(originalDevice.getName());
                    fragment.setTargetValue(willPoweron);
                    fragment.setName(irCodes.getString(triggerName));
                    fragment.setType(device.getDeviceType());
                    if (fragments.size() == 0) {
                        fragments.add(fragment);
                    }
                    // Adds a pending ref and queues the cloud state update for the IR device.
                    pushDeviceState(triggerName, willPoweron, device);


                } catch (Exception e) {
                    Log.e("SceneLightsMgr", "invalid device state" + e.getMessage());
                    return;
                }
            }
        } else {
            return;
        } // end of switch and lights

        // The activity must be a FragmentActivity, otherwise this cast throws.
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        progressView.addToList(fragments);
        try {
            // A failure to show the dialog is swallowed; the sends already started carry on and
            // keep reporting to done().
            progressView.show(fm, "SwitchProgress");
        } catch (RuntimeException re) {
        }


    }

    /**
     * Sends one switch key to the device over local CoAP after a delay, skipping the send if the
     * device has already reported a newer state.
     */
    private class ScenePushTask extends AsyncTask<Void, Void, Long> {

        Device device;
        /**
         * Counts failed posts for this task and is reset to 0 after a successful reply.
         */
        private int retryCount=0;
        long changeCounter;
        String key;

        /**
         * Posts non-confirmable with a 500 ms timeout, where a null response means no reply. It
         * recurses after 1.5 s while retryCount < maxAttempt, so with 5 it makes up to 6 posts
         * (retryCount 0..5) before reporting -1. A thrown exception reports -1 without any retry.
         */
        private void sendWithRetry(String operand, String payload, final int maxAttempt) {
            try {
                Log.e("Scenariotask", " SWitch action  task triggered for " + this.payload);
                CoapClient client = new CoapClient(operand);
                client.useNONs();
                client.setTimeout(500L);
                CoapResponse response = client.post(payload, MediaTypeRegistry.TEXT_PLAIN);
                Log.e("Scenariotask", " push data invoked");
                if (response == null) {
                    //delay 1500ms if operation fails
                    Log.e("CALL made", "failure..calling again" + retryCount);
                    if (retryCount++ < maxAttempt) {
                        try {
                            Thread.sleep(1500L);

                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        sendWithRetry(operand, payload, maxAttempt);
                    } else {
                                   // Toast must be created on the UI thread because this runs
                                   // inside doInBackground; on this path done() runs there as
                                   // well, while the success path calls it on the background
                                   // thread.
                                   activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(activity, "Device not Online", Toast.LENGTH_SHORT).show();
                                                                done(device.getDeviceId() + "." + key, -1);
                                                            }
                                                        }
                                  );
                    }
                } else {
                    Log.e("CALL made", "seccess");
                    done(device.getDeviceId() + "." + key, 0);
                    retryCount=0;
                }
            } catch (Exception e) {
                Log.e("CALL made", "failure..calling again" + retryCount+e.getMessage());
                done(device.getDeviceId() + "." + key, -1);
            }

        }

        String payload;

        public ScenePushTask(Device device, String payload, String key) {
            this.device = device;
            this.key = key;
            this.payload = payload;
            // Snapshot compared against WLANReport counters to tell whether the device changed
            // after this task was created.
            this.changeCounter = device.getDeviceChangeCounter();
            Log.e("Scenariotask", " SWitch action  task triggered for " + payload);
        }

        @Override
        protected Long doInBackground(Void... arg0) {
            try {

                // Waits 3.5 s, then skips the send when WLANReport holds a newer counter for this
                // device, e.g. snapshot 7 and report 8. That early return does not call done().
                Thread.sleep(3500L);
                if (WLANReport.getInstance().getMap().get(device.getDeviceId()) != null && WLANReport.getInstance().getMap().get(device.getDeviceId()) > changeCounter) {
                    Log.e("Scenariotask", " Aborting as action already in place..");
                    return 0L;
                }
                // The payload is encoded with DataControl's key before posting; 5683 is the
                // standard CoAP port.
                String encodedData = DataControl.encode(payload, DataControl.retrieveCorrectKey());
                Log.e("Scenariotask", " Attempting to trigger switch action");
                String operand = "coap://" + device.getHostName() + ":5683/v1/f/setSwitch";

                sendWithRetry(operand, encodedData, 5);
                Log.e("SceneActionTask", " Waiting for sleep....");
            } catch (Exception e) {
                Log.e("SceneActionTask", " Failed to set switch action" + e.getMessage());
            }
            return 0L;
        }
    }

    /**
     * Sends the IR command locally and reports 0 through done() when IRDispatcher invokes the
     * callback; an empty target sends nothing.
     */
    private void triggerIrCommand(String triggerName, String willPoweron, Device device, String subKey) throws Exception {
        if (willPoweron.equals("")) {
            return;
        }
        if (triggerName.equals("ac")) {

            progressView.addRef(device.getDeviceId() + "." + triggerName, -2);

            // The target for "ac" is split on ':', e.g. "x:24:true" gives brand x and 24 degrees.
            // With one token the temperature stays 21, and with no tokens the brand falls back to
            // subKey. A non-numeric temperature throws NumberFormatException to the caller.
            StringTokenizer st = new StringTokenizer(willPoweron, ":");
            String brand = subKey;
            int temperature = 21;
            if (st.hasMoreTokens()) {
                brand = st.nextToken();
            }
            if (st.hasMoreTokens()) {
                temperature = Integer.parseInt(st.nextToken());
            }
            // Power is read from the whole target string, not from a particular token.
            boolean turnOn = willPoweron.contains("true");
            IRDispatcher.getInstance().launchAC(this.activity, null, brand, turnOn, temperature, device.getDeviceId(), new DeviceCallable() {
                @Override
                public void finish(String result) {
                    done(device.getDeviceId() + "." + triggerName, 0);
                }
            }, true);


        } else {

            // The "trig" key is never sent as an IR command.
            if (triggerName.equals("trig")) return;
            int[] subTimings = new int[0];
            try {
                // A lookup failure leaves an empty array, and the check below then returns without
                // registering a ref or sending anything.
                subTimings = IRJSONHelper.getJSONCommand(activity, subKey, willPoweron);

            } catch (Exception e) {
            }
            if ((subTimings == null) || (subTimings.length == 0)) {
                return;
            }


            progressView.addRef(device.getDeviceId() + "." + triggerName, -2);
            IRDispatcher.getInstance().launch(this.activity, null, subTimings,
                    new int[0], new int[0], device.getDeviceId(), triggerName, willPoweron, new DeviceCallable() {
                        @Override
                        public void finish(String result) {
                            done(device.getDeviceId() + "." + triggerName, 0);
                        }
                    });


        }


    }


    /**
     * Sends the IR device's new state through the cloud. An empty value sends nothing.
     */
    private void pushDeviceState(String triggerName, String willUpdate, Device device) throws JSONException {

        if (!willUpdate.equals("")) {
            progressView.addRef(device.getDeviceId() + "." + triggerName, -2);

            // Builds the state from the passed device with the key set and "trig" naming it, e.g.
            // {"power":"off"} with ("power","on") gives {"power":"on","trig":"power"}.
            JSONObject deviceState = new JSONObject(device.getDeviceState());
            deviceState.put(triggerName, willUpdate);
            deviceState.put("trig", triggerName);
            final Device dev = gateway.getDeviceStorage().getDevice(device.getDeviceId());
            // Writes the new state into the device object returned by storage before the job sends
            // it.
            dev.setDeviceState(deviceState.toString());
            //need to get original device

            ActionExecutor.execute(new DeviceSynchSetJob(dev, new SynchJobListener() {
                @Override
                public void synchStarted() {

                }

                @Override
                public void synchCompleted(SynchReport synchReport) {
                    // Reports success as soon as the sync completes, without waiting for a state
                    // echo as the switch path does.
                    done(dev.getDeviceId() + "." + triggerName, 0);
                }
            }));
        }
    }


    private void showOfflineToast() {
        Toast.makeText(activity, "No device online for this Switch!!!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Marks a change once a state event for the watched device carries a change counter above the
     * one captured at trigger time.
     */
    private class DeviceChangeWatcher implements DeviceStoreListener {
        /**
         * Set from the store's callback and polled by the synchCompleted loop.
         */
        boolean changed = false;

        private String deviceId;

        public boolean isChanged() {
            return changed;
        }

        private long changeCounter;

        DeviceChangeWatcher(String deviceId, long changeCounter) {
            this.deviceId = deviceId;
            this.changeCounter = changeCounter;
        }

        @Override
        public void fireDeviceReady(Device d) {

        }

        @Override
        public void deviceDetailsChanged(Device d) {

        }

        @Override
        public void deviceAdded(Device d) {

        }

        @Override
        public void deviceDeleted(Device d) {

        }

        @Override
        public void deviceConnected(Device d) {

        }

        @Override
        public void deviceDisconnected(Device d) {

        }

        @Override
        public void deviceStateChanged(Device d, String deviceStateKey, String newValue) {
            // Matches only this device and a strictly higher counter, e.g. captured 7: an event
            // carrying 8 sets changed, while one carrying 7 is ignored. The other listener
            // callbacks are no-ops.
            if (deviceId != null && deviceId.equals(d.getDeviceId()) && changeCounter < d.getDeviceChangeCounter()) {
                changed = true;
            }
        }
    }
}
