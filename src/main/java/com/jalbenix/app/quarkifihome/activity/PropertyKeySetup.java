/*
 * Lets the user enter a 16-character property key and saves it into both the stored WiFi record
 * and the "myhome" property. onResume binds to DeviceGateway, and onServiceConnected keeps the
 * gateway and its WifiHandler and pre-fills any stored key. setKey needs that binding. It refuses
 * the change while the gateway is unbound or holds any device, then writes both stores and queues
 * a PropertySynchJob. A non-null serviceConnection marks a requested bind, and it is cleared again
 * when unbinding in onDestroy or onServiceDisconnected.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.cloudsvc.PropertySynchJob;
import com.jalbenix.app.quarkifihome.service.dao.WifiHandler;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;

public class PropertyKeySetup extends AppCompatActivity {
    /**
     * Non-null from the moment a bind is requested, so onResume binds only once per activity
     * instance; it is reset to null whenever it is unbound.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set only in onServiceConnected; setKey reads it after checking that deviceGateway is bound.
     */
    private WifiHandler wifiHandler;
    /**
     * Stays null until the service connects, and setKey treats null as a reason to refuse.
     */
    private DeviceGateway deviceGateway;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    final Handler handler = new Handler();

    /**
     * To cancel the activity.
     */
    public void cancel() {
        finish();
    }

    /**
     * To handle the back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    /**
     * To be run while creating the activity.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_key);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled( true );

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.form_actions, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(serviceConnection != null) {
            // Unbinds through the application context because onResume bound through that same
            // context; the two must match.
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }

    }

    /**
     * Option selection
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            case R.id.save_form:
                setKey();
                break;
            case android.R.id.home:
                cancel();
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    /**
     * Overriding on resume , to bind to the control service.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(serviceConnection == null) {
            Intent intent = new Intent(this, DeviceGateway.class);
            serviceConnection = new KeySetupConnection();
            // BIND_AUTO_CREATE starts DeviceGateway if it is not already running; the result
            // arrives later in KeySetupConnection.
            getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Saves the entered property key, only when no devices are present.
     */
    public void setKey() {
        TextView key = (TextView)findViewById(R.id.propkey);
        // Example: with two stored devices, or before the service has connected, the key is not
        // changed and the screen closes.
        if(deviceGateway == null || deviceGateway.getDeviceStorage().getDevices().size() > 0) {
            Toast.makeText(getApplicationContext(), "FAILURE!!!! Remove All devices to update key ... !!!!", Toast.LENGTH_LONG ).show();
            finish();
        } else if(key.getText().toString().length() != 16) {
            Toast.makeText(getApplicationContext(), "FAILURE!!!! Key must be 16 characters !!!!", Toast.LENGTH_LONG ).show();
        } else {
            WiFiConnectionInfo wifi = wifiHandler.getWiFi();
            // Before the home WiFi is saved, a placeholder record holds the key, as the property
            // sync keeps a cloud key.
            if (wifi == null) {
                wifi = new WiFiConnectionInfo("_____","_____");
            }
            wifi.setKey(key.getText().toString());
            wifiHandler.setWifi(wifi);
            // The same key string goes into the property's ccs field, so the stored property and
            // the WiFi record agree before the sync job runs.
            Property property = deviceGateway.getPropertyStorage().getProperty("myhome");
            property.setCcs(wifi.getKey());
            deviceGateway.getPropertyStorage().setProperty("myhome", property);
            // Queued only after both stores are written, so the job sees the new key.
            ActionExecutor.execute(new PropertySynchJob());
            Toast.makeText(getApplicationContext(), "Saved Property Key!!!", Toast.LENGTH_SHORT ).show();
            finish();
        }
    }
    /**
     * To set the key.
     * @param key
     */
    private void showKeyText(final String key) {
        // To access UI thread from anther thread.
        handler.post(new Runnable() {
            public void run() {
                TextView edkey = (TextView)findViewById(R.id.propkey);

                edkey.setText(key);
            }
        });
    }

    /**
     * Receives the bind result and fills the fields that setKey depends on.
     */
    private class KeySetupConnection  implements  ServiceConnection {

        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast assumes DeviceGateway returns its MyBinder from onBind.
            DeviceGateway.MyBinder myBinder = (DeviceGateway.MyBinder) service;
            deviceGateway = myBinder.getService();
            wifiHandler = deviceGateway.getWifiHandler();
            // if the wifi handler has entries then we show the key.
            if (wifiHandler.getWiFi() != null ) {
                WiFiConnectionInfo wifi =   wifiHandler.getWiFi();
                String key = wifi.getKey();
                showKeyText( key);
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // onDestroy may already have unbound it
            if (serviceConnection != null) {
                getApplicationContext().unbindService(serviceConnection);
                serviceConnection = null;
            }
        }

    };
}
