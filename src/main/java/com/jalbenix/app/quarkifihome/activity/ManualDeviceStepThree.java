/*
 * Third setup screen. A click shows a progress dialog and starts ConnectRunnable. The outcome
 * arrives through finishOff, called by either the device callback or the 15 s fallback. finishOff
 * lets only its first caller proceed, rediscovers network services, then polls the bound
 * DeviceGateway's storage for the new device and reports the result through runOnUiThread. The
 * gateway comes from a service bound in onResume and unbound in onDestroy.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.network.controller.NetworkServiceActivator;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;

public class ManualDeviceStepThree extends AppCompatActivity {

    /**
     * Created in show() and set to null only by clear(). It is read by ConnectRunnable on a worker
     * and by the runnables that finishOff posts.
     */
    DeviceProgressView progressView;
    /**
     * Created in onCreate on the main thread, so anything posted to it runs there. ConnectRunnable
     * schedules the 15 s fallback through it.
     */
    Handler handler;
    /**
     * Latch read across threads. finishOff tests and sets it under the activity lock, and
     * ConnectRunnable resets it before each attempt.
     */
    volatile boolean finishing = false;

    /**
     * Dismisses the dialog on the UI thread and drops the reference. Any exception from the
     * dismiss is swallowed.
     */
    public void clear() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressView != null) {
                        progressView.dismiss();
                        progressView = null;
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Blocks with sleeps for up to about 36 s, so it must not run on the UI thread. The message
     * argument is only a first vote: success also needs the device to be in storage.
     */
    public void finishOff(String message, String deviceId) {
        // Test-and-set under the activity's monitor, so two callers arriving together cannot both
        // pass.
        synchronized (this) {
            if (finishing) return;
            finishing = true;
        }
        final String pushMessage = message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only advances the dialog past the push step. The final outcome is decided later
                // from storage.
                if (pushMessage.contains("Success")) {
                    progressView.finishPush();
                }
            }
        });
        Log.e("DEV ADD", "refresh netw attempt");
        refreshNetworkView();
        Log.e("DEV ADD", "refresh netw attempt done");
        Log.e("DEV ADD", "refresh netw attempt wifi done");
        // wait for the device to appear in storage, rediscovering the network now and then
        int attempt = 1;
        while (gateway.getDeviceStorage().getDevice(deviceId) == null) {
            // attempt is compared at values 1 to 139 before the test fails. That is at most 139
            // sleeps of 200 ms (about 27.8 s), plus a 2 s refresh when attempt reaches 45, 90 and
            // 135, plus the first refresh: about 36 s in total.
            if (attempt++ < 140) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {

                }
                if (attempt % 45 == 0) {
                    refreshNetworkView();
                }
            } else {
                break;
            }
        }
        // Re-checked because the loop also ends on timeout. A missing device turns even a Success
        // message into Failure.
        if (gateway.getDeviceStorage().getDevice(deviceId) == null) {
            Log.e("DEV ADD", "device not added yet .. too slow");
            message = "Failure";
        } else {
            Log.e("DEV ADD", "device added.. too good");
        }
        // Re-initializes the notifier that step two released, using the context the notifier
        // already holds.
        WifiStateNotifier.getInstance().initialize(WifiStateNotifier.getInstance().getContext());
        // Read here off the UI thread and captured by the UI runnable below.
        Device storedDevice = gateway.getDeviceStorage().getDevice(deviceId);
        final String msg = message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String message = "Device Failed to Add.\n.Please check wifi setting correctly provided and network is fine.";
                // Both a Success message and a stored device are needed. Otherwise only the dialog
                // is cleared and the screen stays open for another try.
                if (msg.contains("Success") && storedDevice != null) {
                    message = "Device Added Successfully.\n.Please visit manage devices to configure";
                    // Gives the new device the default location Hall and saves it through the
                    // storage handler singleton.
                    storedDevice.setDeviceLocation("Hall");
                    StorageHandler.getInstance().getDeviceStorage().modifyDevice(storedDevice);
                    progressView.finishAppear();
                    // Created on the UI thread. After 2 s the dialog is dismissed and the screen
                    // closes.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clear();
                            finish();
                        }
                    }, 2000);
                } else {
                    clear();
                }
                Toast.makeText(ManualDeviceStepThree.this, message, Toast.LENGTH_LONG).show();

            }
        });

    }

    private DeviceGateway gateway;
    private ServiceConnection serviceConnection;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_device_step_three);
        Button button = (Button) findViewById(R.id.button10);
        handler = new Handler();
        button.setOnClickListener(new ConnectClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after every pause, so the null check keeps this to one binding per
        // instance. onDestroy resets the field.
        if (serviceConnection == null) {
            serviceConnection = new WifiServiceConnection();
            Intent intent = new Intent(this, DeviceGateway.class);
            // Bound on the application context, so onDestroy must unbind through the same context.
            getApplicationContext().bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    private class WifiServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            DeviceGateway.MyBinder binder = (DeviceGateway.MyBinder) serviceBinder;
            // gateway is null until this runs. finishOff reads it, so the binding must complete
            // before a finish arrives.
            gateway = binder.getService();
        }


        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    public void refreshNetworkView() {
        try {
            // Any failure to stop the current discovery is ignored, so rediscovery still runs.
            NetworkServiceActivator.getInstance().getmNsdManager().stopServiceDiscovery(NetworkServiceActivator.getInstance().getDiscoveryListener());
        } catch (Exception e) {

        }
        try {
            // Pauses the calling thread for 2 s between stop and restart, which is why callers run
            // this off the UI thread.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        NetworkServiceActivator.getInstance().rediscover();
    }

    /**
     * Must run on the UI thread before ConnectRunnable reads progressView. It is not cancelable,
     * so back cannot close it during setup. Shown at once (showNow), so the dialog's handler
     * exists before ConnectRunnable, started right after on a worker, calls finishConnection.
     */
    public void show() {
        progressView = new DeviceProgressView();
        FragmentManager fragmentManager = getSupportFragmentManager();
        progressView.showNow(fragmentManager, "DevProgress");
        progressView.setCancelable(false);
    }
}
