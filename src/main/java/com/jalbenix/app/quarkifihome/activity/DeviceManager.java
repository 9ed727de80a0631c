/*
 * Activity that lists the user's devices, backed by a bound DeviceGateway service, and lets the
 * user add, refresh and scan for new devices. onResume binds the gateway once per connection; when
 * it connects, the listing manager gets the gateway's device storage, is drawn into this activity
 * and is registered as a gateway listener, and onDestroy undoes both the listener and the binding.
 * Refresh runs a cloud sync job and redraws the listing after it completes, while scanning asks
 * DeviceDiscoverer for nearby devices, adds a DeviceView for each new one and offers retry or
 * manual entry if none turns up within five seconds. The gateway field stays null until the
 * connection arrives, so the methods that use it depend on that order.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.cloudsvc.DeviceSynchGetJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.ui.controller.devices.DeviceListingManager;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.ui.view.devices.DeviceView;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.DevConfHolder;
import com.jalbenix.app.quarkifihome.util.DeviceDiscoverer;
import com.jalbenix.app.quarkifihome.util.DeviceExtractor;
import com.jalbenix.app.quarkifihome.util.LocationHelper;

import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class DeviceManager extends AppCompatActivity {
    /**
     * Views created for devices found by scanning, keyed by device id; a key here stops the same
     * discovered id from getting a second view while this activity lives.
     */
    private ConcurrentHashMap<String, DeviceView> deviceViews;
    /**
     * Set to this in onCreate and handed to DeviceListingManager.inflateView from the sync
     * callback and the service connection.
     */
    private AppCompatActivity activity;
    private Handler handler;
    /**
     * progressDialog belongs to the cloud sync started by inflate; scanProgressDialog belongs to
     * the local scan started by scanDevice.
     */
    private ProgressDialog progressDialog, scanProgressDialog;
    /**
     * Null until GatewayServiceConnection.onServiceConnected runs.
     */
    private DeviceGateway gateway;
    private ServiceConnection gatewayConnection;
    /**
     * New devices reported by the current scan; reset on each onResume, and still zero five
     * seconds into a scan means the not-found dialog is shown.
     */
    private int foundDeviceCount = 0;
    private LocationHelper locationHelper;

    /**
     * Shows the sync dialog, then runs a DeviceSynchGetJob through ActionExecutor; when the job
     * reports completion, the listing is redrawn three seconds later and the dialog is dismissed
     * if it is still showing.
     */
    public void inflate() {
        showSyncProgress();
        ActionExecutor.execute(new DeviceSynchGetJob(new SynchJobListener() {
            @Override
            public void synchCompleted(SynchReport report) {

                // handler was created in onCreate, so the redraw runs on the UI thread whichever
                // thread calls synchCompleted.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            DeviceListingManager.getInstance().inflateView(activity);

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            progressDialog = null;
                        }

                    }
                }, 3000);
            }

            // No work is needed here because showSyncProgress has already put up the dialog before
            // the job is handed to ActionExecutor.
            @Override
            public void synchStarted() {

            }
        }));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // DeviceListingManager is reached through getInstance, so its views are cleared here as
        // well as in onDestroy.
        DeviceListingManager.getInstance().clear();
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manager);
        // Window.setStatusBarColor exists from API 21, and it takes effect only with the
        // translucent status flag cleared and the system bar background flag set.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity = this;
        locationHelper = new LocationHelper(this);
        deviceViews = new ConcurrentHashMap<>();
        // Created on the UI thread here; inflate and showSyncProgress post their dialog work
        // through it.
        handler = new Handler();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.device_actions, menu);
        return true;
    }

    /**
     * The listener is removed while gateway is still bound, then the listing is cleared, then the
     * service is unbound; nulling gatewayConnection makes onServiceDisconnected skip a second
     * unbind.
     */
    protected void onDestroy() {
        if (gateway != null) {
            gateway.removeListener(DeviceListingManager.getInstance().getListener());
        }
        DeviceListingManager.getInstance().clear();
        if (gatewayConnection != null) {
            getApplicationContext().unbindService(gatewayConnection);
            gatewayConnection = null;
        }
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.adddevice:
                // Cleared before the add flow opens, so onResume starts a scan only if that flow
                // sets the flag back to true.
                DevConfHolder.toSearch = false;
                startActivity(new Intent(this, DeviceAddChoice.class));
                return true;
            case R.id.refreshdevice:
                refreshDevice();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onResume() {
        super.onResume();
        // The flag is consumed, so returning to this screen again does not repeat the scan.
        if (DevConfHolder.toSearch) {
            scanDevice();
            DevConfHolder.toSearch = false;
        }
        if (gatewayConnection == null) {
            Intent service = new Intent(this, DeviceGateway.class);
            gatewayConnection = new GatewayServiceConnection();
            // Bound on the application context, so every unbind (onDestroy and
            // onServiceDisconnected) must use that same context; the connection field doubles as
            // the "already bound" marker checked above.
            getApplicationContext().bindService(service, gatewayConnection, BIND_AUTO_CREATE);
        }
        foundDeviceCount = 0;

    }


    /**
     * Passes the device's default SSID, taken from the discovered name in DeviceDiscoveryCallback,
     * and the gateway's current WiFi to DeviceDiscoverer, which reports to the given view and
     * progress dialog; gateway must already be connected.
     */
    public void pushWifiToDevice(Device device, DeviceView view, DeviceProgressView deviceProgressView) {

        DeviceDiscoverer.getInstance().addDeviceToNetwork(device.getDefaultssid(), gateway.getWifiHandler().getWiFi(), view, deviceProgressView);
    }


    /**
     * uiHandler is created on the calling thread, so inflate runs back on that thread while the
     * background task asks the gateway to refresh; any exception in the task is dropped.
     */
    public void refreshDevice() {
        final Handler uiHandler = new Handler();
        ActionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            inflate();
                        }
                    });
                    gateway.refreshNetworkView();
                } catch (Exception ex) {

                }
            }
        });
    }

    public void refreshNetworkView() {
        gateway.refreshNetworkView();
    }


    /**
     * Checks location permission, shows the scan dialog and starts discovery with
     * DeviceDiscoveryCallback; after 5000 ms the dialog is dismissed and, if no new device was
     * counted, a dialog offers Retry, which calls scanDevice again, or Manual, which opens
     * ManualDeviceStepTwo.
     */
    public void scanDevice() {
        locationHelper.checkLocationPermissions();
        scanProgressDialog = ProgressDialog.show(this, "Searching Qcenz Devices", "Scanning...");
        DeviceExtractor de = new DeviceDiscoveryCallback();
        DeviceDiscoverer.getInstance().startDiscovery(this, de);
        Handler hd = new Handler();
        hd.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    getApplicationContext();
                    scanProgressDialog.dismiss();
                    // Only devices that DeviceDiscoveryCallback treated as new raise the count, so
                    // a scan that finds only stored or already viewed devices still ends in the
                    // not-found dialog.
                    if (foundDeviceCount == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceManager.this);
                        builder.setMessage(R.string.dev_no_found)
                                .setTitle(R.string.import_device);
                        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                scanDevice();
                            }
                        });
                        builder.setNegativeButton(R.string.manual, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent(DeviceManager.this, ManualDeviceStepTwo.class);
                                startActivity(intent);

                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();


                    }

                } catch (Exception ex) {
                    Log.e("error", ex.getMessage());
                }
            }
        }, 5000);
    }

    /**
     * Builds four devices without any discovery: ids "786552230" and "786552231" as SWITCH6 with
     * switch_1 to switch_4 and dimmer_1 all "0", then "7865565652230" and "7865565652231" as
     * SWITCH1 with switch_1 "0". Each is owned by the current user, gets the "myhome" property id
     * when that property is stored, is marked connected and alive now, is put in DeviceStore and
     * gets a new DeviceView.
     */
    public void scanDevice2() {
        for (int i = 0; i < 2; i++) {
            Device device = new Device();
            String deviceId = "78655223" + i;


            device.setDeviceId(deviceId);
            device.setOwnerId(UserManager.getInstance().getHandler().getUserId());
            Property property = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome");
            if (property != null) {
                device.setPropertyId(property.getPropertyId());
            }
            device.setDeviceType("SWITCH6");
            // Stays "{}" if building the JSON throws.
            String devState = "{}";

            try {
                JSONObject object = new JSONObject();
                object.put("switch_1", "0");
                object.put("switch_2", "0");
                object.put("switch_3", "0");
                object.put("switch_4", "0");
                object.put("dimmer_1", "0");
                devState = object.toString();
            } catch (Exception ex) {

            }
            device.setDeviceState(devState);
            device.setHostName("10.3.3.3");
            device.setConnectionState(true);
            device.setLastAlive(System.currentTimeMillis());
            DeviceStore.getInstance().setDevice(deviceId, device);
            new DeviceView(device, this, gateway);
        }
        for (int i = 0; i < 2; i++) {
            Device device = new Device();
            String deviceId = "786556565223" + i;
            device.setDeviceId(deviceId);
            device.setOwnerId(UserManager.getInstance().getHandler().getUserId());
            Property property = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome");
            if (property != null) {
                device.setPropertyId(property.getPropertyId());
            }
            device.setDeviceType("SWITCH1");
            String devState = "{}";
            try {
                JSONObject object = new JSONObject();
                object.put("switch_1", "0");
                devState = object.toString();
            } catch (Exception ex) {

            }
            device.setDeviceState(devState);
            device.setHostName("10.3.3.3");
            device.setConnectionState(true);
            device.setLastAlive(System.currentTimeMillis());
            DeviceStore.getInstance().setDevice(deviceId, device);
            new DeviceView(device, this, gateway);

        }


    }

    /**
     * Both network view methods call through to gateway, so they need the service connected.
     */
    public void startNetworkView() {
        gateway.startDiscovery();
    }

    public void stopNetworkView() {
        gateway.stopDiscovery();
    }


    private class GatewayServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) {
            DeviceGateway.MyBinder binder = (DeviceGateway.MyBinder) service;
            gateway = binder.getService();
            // The listing manager gets the gateway's device storage before its first inflateView,
            // and the listener is added only after that first draw.
            DeviceListingManager.getInstance().setDeviceStorageService(gateway.getDeviceStorage());
            DeviceListingManager.getInstance().inflateView(activity);
            gateway.addListener(DeviceListingManager.getInstance().getListener());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Bound on the application context, so unbound there; skipped once onDestroy has
            // unbound.
            if (gatewayConnection != null) {
                getApplicationContext().unbindService(gatewayConnection);
                gatewayConnection = null;
            }
        }
    }

    /**
     * Each entry is split on "_" and needs at least three tokens: for "AB_1234_SWITCH1" the first
     * token is skipped, the id is "1234" and the type "SWITCH1"; any tokens after the third are
     * ignored.
     */
    private class DeviceDiscoveryCallback implements DeviceExtractor {


        @Override
        public void devicesIdentified(List<String> lstDevices) {
            for (String s : lstDevices) {
                StringTokenizer st = new StringTokenizer(s, "_");
                if (st.countTokens() < 3) continue;
                st.nextToken();
                String dType = null;
                String deviceId = st.nextToken();
                dType = st.nextToken();
                Device device = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
                // A device is added only when its id has no view from this session and is not in
                // device storage; the whole entry string becomes its default SSID, later used by
                // pushWifiToDevice.
                if (!deviceViews.containsKey(deviceId) && device == null) {
                    Device dev = new Device();
                    dev.setDefaultssid(s);
                    dev.setDeviceId(deviceId);
                    dev.setConnectionState(false);
                    dev.setDeviceType(dType);
                    dev.setDeviceInfo("DISCOVERED");
                    dev.setName(deviceId);
                    deviceViews.put(deviceId, new DeviceView(dev, DeviceManager.this, gateway));
                    scanProgressDialog.dismiss();
                    // A non-zero count stops the five-second check in scanDevice from showing the
                    // not-found dialog.
                    foundDeviceCount++;
                    scanProgressDialog.dismiss();
                    Toast toast = Toast.makeText(DeviceManager.this, "Qcenz Device Found!!!!!", Toast.LENGTH_SHORT);
                    toast.show();
                }

            }
        }
    }


    /**
     * Replaces any dialog still showing, blocks dismissal by touching outside, and posts a 15
     * second dismissal so the dialog is taken down even if the sync never reports completion.
     */
    private void showSyncProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Synching Devices...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // progressDialog is read when the runnable runs, so it acts on whichever
                    // dialog is current at that moment.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    progressDialog = null;
                }
            }
        }, 15000);
    }


}
