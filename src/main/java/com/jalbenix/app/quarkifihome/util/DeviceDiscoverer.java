/*
 * Singleton that onboards a device over Wi-Fi: it scans for access points, moves the phone onto a
 * chosen open device network, sends the home network credentials to the device, then moves the
 * phone back home. startDiscovery registers ScanReceiver, which hands SSIDs with the "MH_" prefix
 * to a DeviceExtractor. addDeviceToNetwork runs connectDeviceNetwork, whose ConnectionReceiver
 * waits for the device SSID and then, through ConnectIdListener, starts a PushTask. PushTask posts
 * over CoAP or HTTP with retries, then calls reconnectHomeNetwork and the optional DeviceCallable.
 * All progress state (activity, SSIDs, network ids, retry count, views) sits in instance fields of
 * the one shared instance, so overlapping runs overwrite each other.
 */
package com.jalbenix.app.quarkifihome.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.activity.DeviceProgressView;
import com.jalbenix.app.quarkifihome.activity.DeviceSetup;
import com.jalbenix.app.quarkifihome.service.cloudsvc.RESTUtil;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.ui.view.devices.DeviceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.elements.exception.ConnectorException;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDiscoverer {

    /**
     * Created eagerly; with the private constructor, getInstance always returns this same object.
     */
    private static  DeviceDiscoverer instance=new DeviceDiscoverer();
    //Fields Required for Device Network
    private  AppCompatActivity activity;

    /**
     * Filled by ScanReceiver with every SSID from the latest scan, not only the ones passed to the
     * extractor.
     */
    private  String[] scanSsids;

    /**
     * The receiver currently registered, kept so it can be unregistered before a new one replaces
     * it.
     */
    private  ConnectionReceiver connectionReceiver;

    private  ScanReceiver scanReceiver;

    private  WifiManager wifiManager;


    private  DeviceProgressView dview;

    private  String savedSsid;

    private  DeviceSetup deviceSetup;
    private  DeviceView deviceView;


    /**
     * Set to the configured-network ids of the device and home SSIDs once the device network
     * connects; -1 means not found. Both are reset at the start of each connectDeviceNetwork and
     * used by reconnectHomeNetwork.
     */
    private int deviceNetId=-1;
    private int homeNetId=-1;
    private WiFiConnectionInfo connectionInfo;

    private DeviceCallable callable;
    /**
     * Quoted SSID seen when the device network connected; PushTask checks it to choose HTTP or
     * CoAP.
     */
    private String  connectedSsid;

    public void setDview(DeviceProgressView dview) {
        this.dview = dview;
    }

    private  String deviceSsid;



    private DeviceDiscoverer(){

    }

    public static DeviceDiscoverer getInstance(){
        return instance;
    }

    /**
     * Stores the activity first, because startScan uses it to register the scan receiver.
     */
    public void startDiscovery(AppCompatActivity activity,DeviceExtractor extractor){

        this.activity=activity;
       startScan(extractor);

    }

    /**
     * Does not set activity, so one must already be stored through startDiscovery or setActivity
     * before connectDeviceNetwork uses it.
     */
    public void addDeviceToNetwork(String deviceSsid, WiFiConnectionInfo connectionInfo, DeviceView view, DeviceProgressView progressView){
        this.deviceSsid=deviceSsid;
        this.connectionInfo=connectionInfo;
        this.deviceView=view;
        this.dview=progressView;
        // Resetting the counter gives each onboarding its full quota of home-network fallbacks.
        retryCount=0;
        connectDeviceNetwork();
    }

    /**
     * The setup screen is also the activity that receivers register on. deviceView is cleared so
     * reconnectHomeNetwork finishes deviceSetup instead.
     */
    public void addDeviceToNetwork(String deviceSsid, WiFiConnectionInfo connectionInfo, DeviceSetup deviceSetup, DeviceProgressView progressView){
        this.activity=deviceSetup;
        this.deviceSsid=deviceSsid;
        this.connectionInfo=connectionInfo;
        this.deviceSetup=deviceSetup;
        this.deviceView=null;
        this.dview=progressView;
        retryCount=0;
        connectDeviceNetwork();
    }

    /**
     * Device address comes from the system property device.ap.host, with the default shown here,
     * and is used in both the CoAP and HTTP URLs.
     */
    private String deviceIp=System.getProperty("device.ap.host", "192.168.4.1");

    /**
     * Maximum number of times ConnectionReceiver restarts connectDeviceNetwork after the phone
     * lands back on the home network.
     */
    private int maxRetries=50;

    private int retryCount=0;

    /**
     * Builds an open configuration for deviceSsid and registers a ConnectionReceiver for network
     * state changes. It then adds or reuses the network entry and enables it. ConnectionReceiver
     * re-enters this method on each retry.
     */
    private void connectDeviceNetwork(){
        WifiConfiguration wifiConfig = new WifiConfiguration();

        deviceNetId=-1;
        homeNetId=-1;
            // WifiConfiguration expects a text SSID wrapped in double quotes; the receiver later
            // compares against the same quoted form.
            wifiConfig.SSID = String.format("\"%s\"", deviceSsid);

        // A very high priority and KeyMgmt.NONE describe an open network with no passphrase.
        wifiConfig.priority = 99999;
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);



        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);


        int connectedId = wifiManager.getConnectionInfo().getNetworkId();


        wifiManager.disconnect();

        ConnectIdListener listener = new ConnectIdListener(connectionInfo, deviceSsid);
        // A receiver left from an earlier attempt is unregistered first. unregisterReceiver throws
        // if it is no longer registered, so that exception is ignored.
        if (connectionReceiver != null && activity != null) {
            try {
                activity.unregisterReceiver(connectionReceiver);
            } catch (RuntimeException re) {
            }
        }

        connectionReceiver = new ConnectionReceiver(listener);
        IntentFilter intentFilter = new IntentFilter(
                WifiManager.NETWORK_STATE_CHANGED_ACTION);
        activity.registerReceiver(connectionReceiver, intentFilter);
        // addNetwork returns a negative id on failure. In that case an existing entry with the
        // same quoted SSID, compared case-insensitively, is reused.
        int res = wifiManager.addNetwork(wifiConfig);

        if (res < 0) {
            for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
                if (config.SSID.equalsIgnoreCase(wifiConfig.SSID)) {
                    Log.e("Wifireconnect", "Wifi manager found old device reconnecting again " + config.SSID + "--" + config.networkId);
                    res = config.networkId;
                    break;
                }
            }
        }

        // With no usable network id, nothing is enabled and the method returns.
        if (res < 0) {
            return;
        }

        // Passing true disables the other configured networks, so reconnect targets the device
        // network.
        boolean b = wifiManager.enableNetwork(res, true);

        wifiManager.reconnect();

        Log.e("Discoverrer", " triggered to add device in network");
    }


    /**
     * Carries the credentials and the device SSID. ConnectionReceiver matches the connected SSID
     * against getConnectId and calls networkConnected to start the push.
     */
    private class ConnectIdListener implements WifiConnectionListener {

        WiFiConnectionInfo info;
        String connectId;

        public ConnectIdListener(WiFiConnectionInfo info, String connectId) {
            this.info = info;
            this.connectId = connectId;
        }

        @Override
        public String getConnectId() {

            return connectId;
        }

        @Override
        public void networkConnected() {

            pushWiFiCredentials(info);


        }
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR so the push, with its network I/O and sleeps, runs off the main
     * thread and is not queued behind other serial AsyncTasks.
     */
    public void pushWiFiCredentials(WiFiConnectionInfo info) {
        PushTask task = new PushTask(info);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Starts a push without the device-network switch. savedSsid entries are removed from the
     * configured networks when returning home, and callable receives "Success" or "Failure".
     * Clearing both views means no finishOff call.
     */
    public void pushWiFiCredentials(WiFiConnectionInfo info, String savedSsid, DeviceCallable callable) {
        this.savedSsid=savedSsid;
        this.callable=callable;
        this.deviceView=null;
        this.deviceSetup=null;
        PushTask task = new PushTask(info);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Delivers one scan result to the extractor, then unregisters itself, so each startScan yields
     * at most one callback.
     */
    private class ScanReceiver extends BroadcastReceiver {
        DeviceExtractor extractor;
        AppCompatActivity activity;
        public ScanReceiver( DeviceExtractor extractor, AppCompatActivity activity) {

            this.extractor = extractor;
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the outer wifiManager field, which startScan sets before registering this
            // receiver.
            List<ScanResult> scanResults = wifiManager.getScanResults();
            scanSsids = new String[scanResults.size()];
            List<String> ids=new ArrayList<>();
            for (int i = 0; i < scanResults.size(); i++) {
                scanSsids[i] = scanResults.get(i).SSID;
                // Matching SSIDs keep scan order without de-duplication; an empty list is still
                // passed on when nothing matches.
                if(scanSsids[i].startsWith("MH_"))
                ids.add(scanSsids[i]);

            }
            activity.unregisterReceiver(scanReceiver);
            extractor.devicesIdentified(ids);

        }

    }


    public DeviceProgressView getDview() {
        return dview;
    }


    /**
     * Replaces any earlier scan receiver, registers a new one for SCAN_RESULTS_AVAILABLE_ACTION,
     * then requests a scan whose results arrive later as that broadcast.
     */
    private void startScan(DeviceExtractor extractor){

        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        /* Unregister a previously registered scan receiver, if any */
        if (scanReceiver != null) {
            try {
                activity.unregisterReceiver(scanReceiver);
            } catch (RuntimeException re) {
            }
        }

            /* Initialize receiver and pass listener */
        scanReceiver = new ScanReceiver(extractor,activity);
        activity.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();

    }

    /**
     * Handles each NETWORK_STATE_CHANGED broadcast in two passes. The first retries the device
     * connection if the phone connected to the home network. The second detects the device network
     * and starts the push.
     */
    private class ConnectionReceiver extends BroadcastReceiver {

        WifiConnectionListener listener;
        public ConnectionReceiver(WifiConnectionListener listener) {
            this.listener = listener;
            Log.e("Discoverrer", " listener initiated with ..." + listener.getConnectId());
        }

        /**
         * Uses the SSID tracked by WifiStateNotifier, wrapped in quotes to match the extra-info
         * format. An empty value gives null, so no SSID comparison matches.
         */
        private String getCurrentSsid(Context context) {
            WifiStateNotifier statusNotifier = WifiStateNotifier.getInstance();
            String ssid = statusNotifier.getSSID();
            if (ssid.isEmpty()) {
                return null;
            }
            return "\"" + ssid + "\"";
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            // The stored home SSID is trimmed and later compared in quoted form,
            // case-insensitively.
            String homeSsid = StorageHandler.getInstance().getWifiHandler().getWiFi().getSSID().trim();
            /*WIFI Intercept broadcast while switching invokes this */

                /* Fetch network info */
            NetworkInfo networkInfo = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            /* Receiver state connected i.e any bss is connected*/
            if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
                Log.e("Discoverrer", " listener connetced  with ...");
                // Extra info normally holds the quoted SSID. When it is null or contains
                // "unknown", the notifier's SSID is used instead.
                String ssid = networkInfo.getExtraInfo();
                if (ssid == null || ssid.contains("unknown")) {
                    ssid = getCurrentSsid(c);
                }
                Log.e("Discoverrer", " listener connetced  with ..." + ssid);
                    /* Fell back to the home network, try the device network again */
                if (ssid != null && ssid.equalsIgnoreCase("\"" + homeSsid + "\"")) {

                    Log.e("Discoverrer", " Trying again to connect to device");
                   if(retryCount++<maxRetries)
                    connectDeviceNetwork();
                   else {
                       try {
                           activity.unregisterReceiver(this);
                       } catch (RuntimeException re) {
                       }
                       connectionReceiver = null;
                   }
                }

            }

            // This pass runs for every broadcast, including right after a retry above.
            String ssid = networkInfo.getExtraInfo();
            if (ssid == null || ssid.contains("unknown")) {
                ssid = getCurrentSsid(c);
            }

                /* Receiver state connected i.e any bss is connected*/
            if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
                    /* Connected to the target bssid */
                if (ssid != null && ssid.equalsIgnoreCase("\"" + listener.getConnectId() + "\"")) {
                    Log.e("Discoverrer", " listener connetced  with the device ssid" + ssid);
                    connectedSsid=ssid;
                    activity.unregisterReceiver(connectionReceiver);
                    connectionReceiver = null;
                    WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Each SSID keeps the id of the last matching entry.
                    for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
                        if (config.SSID.equalsIgnoreCase("\"" + listener.getConnectId() + "\"")) {
                            Log.e("Discoverrer", " remembering network id");
                            deviceNetId = config.networkId;
                        }
                        if (config.SSID.equalsIgnoreCase("\"" + homeSsid + "\"")) {
                            Log.e("Discoverrer", " found home network");
                            homeNetId = config.networkId;
                        }
                    }
                    // Disabling the home network keeps the phone from switching back while
                    // credentials are pushed.
                    if(homeNetId!=-1)
                        wifiManager.disableNetwork(homeNetId);
                    Log.e("Discoverrer", " device connected to designated wifi network...");
                    if (dview != null) {
                        dview.finishConnection();
                    }
                    listener.networkConnected();

                }


            }

        }

    }

    /**
     * Runs on the PushTask thread. It disconnects, removes savedSsid entries, and re-enables the
     * home network (or the recorded homeNetId) after removing the device entry. Then it finishes
     * whichever view is set.
     */
    private void reconnectHomeNetwork(WiFiConnectionInfo info) {
        WifiConfiguration wifiConfig = new WifiConfiguration();


        // Only the quoted SSID of this configuration is compared against the configured networks
        // below.
        wifiConfig.SSID = String.format("\"%s\"", info.getSSID().trim());

        wifiConfig.preSharedKey = String.format("\"%s\"", info.getAccess().trim());


        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);


        wifiManager.disconnect();
try {
    // Blocks the calling background thread for 5 seconds after disconnecting before reading the
    // configured networks.
    Thread.sleep(5000);
} catch (InterruptedException e) {
    e.printStackTrace();
}
            Log.e("Wifireconnect", "After sleep Wifi manager ready for old reconnection with wifi state");
            boolean connected = false;
        int connectedId=-1;
            for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {

                if(savedSsid!=null && config.SSID.equalsIgnoreCase("\"" + savedSsid + "\"")){
                    int networkId = config.networkId;
                    wifiManager.removeNetwork(networkId);
                    wifiManager.disableNetwork(networkId);
                    Log.e("Wifireconnect", "REmoved device netwid");
                }
                // Home entry found: it is enabled exclusively, reconnected, and the device entry
                // is dropped.
                if (config.SSID.equalsIgnoreCase(wifiConfig.SSID)) {
                    Log.e("Wifireconnect", "Wifi manager found old ready for old...reconnecting" + config.SSID + "--" + config.networkId);
                connectedId = config.networkId;
                wifiManager.enableNetwork(connectedId, true);
                connected = true;
                wifiManager.reconnect();
                if (deviceNetId != -1)
                    wifiManager.removeNetwork(deviceNetId);
                }

            }

            // No configured entry matched the home SSID, so the device entry is removed and
            // homeNetId is enabled if one was recorded.
            if (!connected) {
                if (deviceNetId != -1)
                    wifiManager.removeNetwork(deviceNetId);
                if (homeNetId != -1) {
                    wifiManager.enableNetwork(homeNetId, true);
                }
                else if (connectedId != -1) {
                    wifiManager.enableNetwork(connectedId, true);
                }

            }
        Log.e("Wifireconnect", "Wifi now proceeded to connected...");
        // deviceView takes precedence; the callable result is reported separately by returnHome.
        if(deviceView!=null)
             deviceView.finishOff();
        else if(deviceSetup!=null)
             deviceSetup.finishOff();

    }

    /**
     * Background task that encodes the home credentials and posts them to the device. Every
     * outcome, success or failure, ends in returnHome.
     */
    private class PushTask extends AsyncTask<Void, Void, Long> {
        WiFiConnectionInfo info;

        public PushTask(WiFiConnectionInfo info) {
            this.info = info;
            Log.e("Discoverrer", " Wifi push task triggered");
        }

        /**
         * attempts counts retries across the recursive send calls of this task. rekeyed ensures
         * the attempt counter is reset only on the first device "ERROR" reply.
         */
        private int attempts=0;
        private boolean rekeyed=false;

        /** Takes the phone back to the home network, then reports the push result. */
        private void returnHome(String result) {
            reconnectHomeNetwork(info);
            if (callable != null) {
                callable.finish(result);
            }
        }

        /**
         * Sends a non-confirmable POST with a 500 ms timeout. A null response or "ERROR" text
         * counts as failure and is retried recursively after 200 ms. IOException retries after 500
         * ms. ConnectorException fails immediately.
         */
        private  void sendOverCoap(String url, String data, int maxRetries)  {
            try {
                CoapResponse response ;
                // The phone's own IP is read only for the log line below.
                WifiManager wifiManager = (WifiManager) WifiStateNotifier.getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                String ipAddress = Formatter.formatIpAddress(connectionInfo.getIpAddress());
                final CoapClient client = new CoapClient(url);
                client.useNONs();
                client.setTimeout(500l);
                response = client.post(data, MediaTypeRegistry.TEXT_PLAIN);
                Log.e("Discoverrer", " push data invoked with "+ipAddress);
                // "ERROR" means the device rejected the payload. It is rebuilt and encoded with
                // the correct key instead of the default key before retrying.
                if(response==null || (response!=null && response.getResponseText().equals("ERROR"))){
                   if(response!=null && response.getResponseText().equals("ERROR")){
                       // Device rejected the payload, re-encode it with the correct key
                       try {
                           // The first rekey restarts the count, so the re-encoded payload gets a
                           // full retry budget.
                           if(!rekeyed){ rekeyed=true; attempts=0; }
                           Log.e("CALL made", "failure..encryption error");
                           JSONObject json=new JSONObject();
                           json.put("ssid",info.getSSID().trim());
                           json.put("pwd",info.getAccess().trim());
                           json.put("css",DataControl.retrieveCorrectKey());
                           data=DataControl.encode(json.toString(),DataControl.retrieveCorrectKey());
                       }catch (JSONException je){
                           Log.e("CALL made", "failure..in json for wifiset"+je.getMessage());
                       }
                   }
                    Log.e("CALL made", "failure..null return");

                    Log.e("CALL made", "failure..calling again"+attempts);
                    // With maxRetries 5, counts 0 to 4 retry. The sixth consecutive failure sees 5
                    // and returns home with "Failure".
                    if(attempts++<maxRetries){
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendOverCoap(url,data,maxRetries);
                    }else {
                        returnHome("Failure");
                        Log.e("Discoverrer", "Failure Recovery triggered....");

                    }

                } else {
                    Log.e("CALL made", "seccess");
                    // Success resets the counter before reporting.
                    attempts=0;
                    if (dview != null)
                        dview.finishPush();
                    returnHome("Success");
                    Log.e("Discoverrer", "Recovery triggered....");

                }



            }catch (IOException e){
                Log.e("Discoverrer", "error on pushing data... triggering again.."+e.getMessage());

                if(attempts++<maxRetries){
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException er) {
                        er.printStackTrace();
                    }
                    sendOverCoap(url,data,maxRetries);
                }else {
                    returnHome("Failure");
                    Log.e("Discoverrer", "Failure Recovery triggered....");

                }

            }catch (ConnectorException cr){
                Log.e("Discoverrer", "Failure Coap exception"+cr.getMessage());
                returnHome("Failure");
            }
        }

        /**
         * A non-null "conresult" field in the JSON reply counts as failure and is retried after
         * 500 ms. Its absence means success. A JSONException from a non-JSON reply propagates to
         * doInBackground, which reports failure.
         */
        private  void sendOverHttp(String url, String data, int maxRetries) throws JSONException {

            String response = RESTUtil.sendPostHTTPRequest(url, data);
            Log.e("Discoverrer", "Web method invoked...");
            JSONObject jobj = new JSONObject(response);
            if (!jobj.isNull("conresult")) {
                if (attempts++ < maxRetries) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendOverHttp(url, data, maxRetries);
                } else {
                    returnHome("Failure");
                    Log.e("Discoverrer", "Failure Recovery triggered....");

                }
            } else {
                Log.e("CALL made", "seccess");
                attempts = 0;
                if (dview != null)
                    dview.finishPush();
                returnHome("Success");
                Log.e("Discoverrer", "Recovery triggered....");

            }
        }

        @Override
        protected Long doInBackground(Void... voids) {
            try {
                JSONObject json=new JSONObject();
                json.put("ssid",info.getSSID().trim());
                json.put("pwd",info.getAccess().trim());
                json.put("css",DataControl.retrieveCorrectKey());
                String data=DataControl.encode(json.toString(),DataControl.retrieveDefaultKey());

                // The untrimmed password must have at least 8 characters. For example, "abc12345"
                // (8 characters) is pushed, while "abc1234" (7) fails without contacting the
                // device.
                if (info.getAccess().length() > 7) {

                    // Devices whose SSID contains "IRBLAST2" use HTTP on port 8976. All others,
                    // including a null connectedSsid, use CoAP on port 5683.
                    if(connectedSsid!=null && connectedSsid.contains("IRBLAST2")) {
                        final String url = "http://" + deviceIp + ":8976/setWifi";
                        sendOverHttp(url, data, 5);
                    }else{
                        Log.e("Discoverrer", " Attempting to push wifi data");
                        final String url = "coap://" + deviceIp + ":5683/v1/f/setWifi";
                        sendOverCoap(url, data, 5);
                    }
                } else {
                    Log.e("Device Discovery", " Failed to push wifi acess point .. incorrect pwd length");
                    returnHome("Failure");

                }
            } catch (Exception ce) {
                Log.e("Device Discovery", " Failed to push wifi acess point"+ce.getMessage());
                returnHome("Failure");
            }


            return 0l;
        }
    }


}
