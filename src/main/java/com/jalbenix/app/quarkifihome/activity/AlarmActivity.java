/*
 * Base screen for device alarms, extended by CallingAlarm. It shows over the lock screen, wakes
 * and keeps the screen on, stays in portrait, and takes the watched device id from the "deviceId"
 * extra. onResume binds DeviceGateway, and on connection a listener is registered and gateway is
 * set before updateView runs. Events for the watched device are forwarded to updateViewDevice on
 * the UI thread. Both hooks are empty here for subclasses to fill, and onDestroy removes the
 * listener and unbinds.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;

public class AlarmActivity extends AppCompatActivity {

    /**
     * Non-null only while a binding is held, so the screen binds once and unbinds once.
     */
    private ServiceConnection gatewayConnection;
    private DeviceGateway boundGateway;
    private DeviceStoreListener deviceListener;
    /**
     * Protected so a subclass can start the alarm sound and this class can stop it on Back.
     */
    protected Ringtone ringtone;
    /**
     * Set only after the service connects, so subclass code can use it in updateView but not in
     * earlier callbacks.
     */
    protected DeviceGateway gateway;
    protected String deviceId;
    protected MediaPlayer mp;

    /**
     * Only finishes. CallingAlarm overrides it to reset the alarm first.
     */
    public void clear(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {

        // Back does not go through clear(), so the sound is stopped here.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();

        }

        super.onBackPressed();
        finish();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = this.getWindow();
        // These flags are added before super.onCreate, so the window can appear over the keyguard
        // and turn the screen on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);


        super.onCreate(savedInstanceState);
        // Colors the status bar with colorAccent on SDK level 20 and above.
        if (Build.VERSION.SDK_INT >= 20) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(getResources().getColor(R.color.colorAccent));
        }
        // Created before any binding, so onServiceConnected always has a listener to register.
        deviceListener = new DeviceEventListener();
        Bundle extras = getIntent().getExtras();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Without extras deviceId stays null, and the listener then forwards no events because no
        // device id equals null.
        if (extras != null) {
            deviceId = extras.getString("deviceId");

        }
    }

    @Override
    protected void onDestroy() {
        if (gateway != null)
            gateway.removeListener(deviceListener);
        if (gatewayConnection != null) {
            getApplicationContext().unbindService(gatewayConnection);
            gatewayConnection = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (gatewayConnection == null) {
            final Intent intent = new Intent(this, DeviceGateway.class);
            gatewayConnection = new GatewayConnection();
            getApplicationContext().bindService(intent, gatewayConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Hook called right after the gateway connects. It is empty here.
     */
    protected void updateView() {

    }

    /**
     * Hook called on the UI thread with the device for each forwarded event. It is empty here.
     */
    protected void updateViewDevice(Device device) {


    }

    private class GatewayConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            boundGateway = ((DeviceGateway.MyBinder) binder).getService();
            boundGateway.addListener(deviceListener);
            // gateway is assigned before updateView, so a subclass can read the device store
            // there.
            gateway = boundGateway;
            updateView();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            gateway.removeListener(deviceListener);
            // Skipped once onDestroy has unbound, so the connection is never unbound twice.
            if (gatewayConnection != null) {
                getApplicationContext().unbindService(gatewayConnection);
                gatewayConnection = null;
            }
        }
    }


    /**
     * Forwards connect, disconnect, state and details changes of the watched device to
     * updateViewDevice. Additions, deletions and fireDeviceReady are ignored.
     */
    private class DeviceEventListener implements DeviceStoreListener {
        @Override
        public void deviceConnected(final Device device) {
            if (device.getDeviceId().equals(deviceId))
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateViewDevice(device);
                    }
                });
        }

        @Override
        public void deviceDisconnected(final Device device) {
            if (device.getDeviceId().equals(deviceId))
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateViewDevice(device);
                    }
                });
        }

        @Override
        public void deviceAdded(Device device) {
        }

        @Override
        public void deviceDeleted(Device device) {
        }

        @Override
        public void deviceStateChanged(final Device device, String type, String state) {
            if (device.getDeviceId().equals(deviceId))
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateViewDevice(device);
                    }
                });
        }

        @Override
        public void deviceDetailsChanged(final Device d) {
            if (d.getDeviceId().equals(deviceId))
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateViewDevice(d);
                    }
                });
        }

        @Override
        public void fireDeviceReady(Device device) {
        }
    }


}
