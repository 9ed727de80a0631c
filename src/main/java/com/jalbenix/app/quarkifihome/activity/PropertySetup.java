/*
 * Collects the home WiFi SSID and password, checks the password field with validators, and saves
 * the credentials together with a property key. onResume binds to DeviceGateway. On connect, the
 * form is pre-filled with stored credentials or, failing that, with the SSID of the network the
 * device is currently connected to. setWifi keeps an existing stored key, or else uses one from
 * DataControl. If no WiFi record existed before the save, it asks StartupSetup to post token
 * generation and waits 15 seconds behind a progress dialog before opening JalbenixHome. Otherwise
 * it opens JalbenixHome at once.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.WifiHandler;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.ui.controller.login.StartupSetup;
import com.jalbenix.app.quarkifihome.ui.validation.InputValidator;
import com.jalbenix.app.quarkifihome.ui.validation.ValidateInputs;
import com.jalbenix.app.quarkifihome.ui.validation.validators.EmptyTextValidator;
import com.jalbenix.app.quarkifihome.ui.validation.validators.TextMinLengthValidator;
import com.jalbenix.app.quarkifihome.util.DataControl;

import java.util.List;

public class PropertySetup extends AppCompatActivity {
    /**
     * Non-null once a bind is requested; reset to null on unbind so that onResume can bind again.
     */
    private ServiceConnection serviceConnection;
    /**
     * First assigned from the bound service, then replaced in setWifi by the handler held by
     * StorageHandler.
     */
    private WifiHandler wifiHandler;
    /**
     * Wraps the password field; setWifi saves nothing unless isValid passes.
     */
    InputValidator inputValidator;

    /**
     * Created on the main thread, so both the posted form updates and the delayed redirect run on
     * the UI thread.
     */
    final Handler handler = new Handler();

    /**
     * Created lazily on first use and reused by later calls.
     */
    private ProgressDialog progressDialog;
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
     * On creating
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_setup);
        ActionBar actionbar = getSupportActionBar();

        actionbar.setDisplayHomeAsUpEnabled( true );
        inputValidator = ValidateInputs.validate((EditText) findViewById(R.id.wifisetuppass));
        // isValid in setWifi applies the checks registered here to the password field.
        inputValidator.addValidator( new EmptyTextValidator() );
        inputValidator.addValidator( new TextMinLengthValidator(7) );

    }

    /**
     * Create options
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.form_actions, menu);
        return true;
    }

    /**
     * Destroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceConnection != null) {
            // Must use the application context, because onResume bound through it.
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
                setWifi();
                break;
            case android.R.id.home:
                cancel();
                break;
        }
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
            serviceConnection = new WifiSetupConnection();
            getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Saves the entered wifi credentials together with the property key.
     */
    public void setWifi() {
        if(!inputValidator.isValid()) {
            // Moves focus to the validator's input field; nothing is stored on this path.
            EditText d = inputValidator.getInput();
            d.requestFocus();

        } else {
            TextView ssid = (TextView) findViewById(R.id.wifisetupssid);
            TextView passwd = (TextView) findViewById(R.id.wifisetuppass);
            // Fetched on every save, even when a stored key is kept further down.
            String generatedKey = DataControl.retrieveCorrectKey();

            if (generatedKey.equals("UzZTY3NDBhNDgifQ")) { // if the key has this value, we regenerate
                generatedKey = DataControl.generatekey();
            }
            WiFiConnectionInfo wifiConnectionInfo = new WiFiConnectionInfo(ssid.getText().toString(), passwd.getText().toString());
            // From here on, this StorageHandler handler is used instead of the one from the
            // service binding.
            wifiHandler = StorageHandler.getInstance().getWifiHandler();
            // Any missing link in the chain (handler, WiFi record or key) falls back to the
            // generated key. Otherwise the stored key is carried over, so changing the WiFi
            // details does not change the key.
            if ( wifiHandler == null || wifiHandler.getWiFi() == null || wifiHandler.getWiFi().getKey() == null ) {
                Log.e("propset", "Making new key..");
                wifiConnectionInfo.setKey(generatedKey);
            } else { // if a key exists in memory we set it.
                Log.e("propset", "Setting existing key..");
                wifiConnectionInfo.setKey(wifiHandler.getWiFi().getKey());
            }
            Toast.makeText(getApplicationContext(), "Saved Wifi Credentials!!!", Toast.LENGTH_SHORT ).show();
            // Checked before setWifi below, so this reflects the state before this save.
            if (wifiHandler.getWiFi() == null ) { // if there is no wifi ...which means we are doing first time setup.
                wifiHandler.setWifi(wifiConnectionInfo);
                StartupSetup.getInstance().postTokenGeneration();
                // 15000 ms gives the token generation about 15 seconds behind the dialog before
                // the home screen opens.
                showProgressAndRedirect("Refreshing...", 15000);
            } else {
                wifiHandler.setWifi(wifiConnectionInfo);
                startActivity(new Intent(this, JalbenixHome.class));
                finish();
            }

        }
    }

    /**
     * If the dialog is already showing, only its message changes; otherwise its title and message
     * are set and it is shown. Every call schedules one more delayed redirect.
     */
    private void showProgressAndRedirect(final String message, final long interval) {

        if(progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if(progressDialog!= null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        } else if(progressDialog!= null) {
            progressDialog.setTitle("Synchronizing with cloud");
            progressDialog.setMessage(message);
            progressDialog.show();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure while dismissing is ignored; the finally block still opens the
                    // home screen.
                    progressDialog.dismiss();
                }  catch (Exception e) {
                    // quietly swallow the exception.
                } finally {
                    startActivity(new Intent(PropertySetup.this, JalbenixHome.class));
                    // Closes this screen so that back from JalbenixHome does not return to the
                    // setup form.
                    finish();
                }
            }
        }, interval);
    }


    /**
     * To set the wifi password and ssid.
     * @param ssid
     * @param passwd
     */
    private void showWifiCredentials(final String ssid, final String passwd) {
        // To access UI thread from anther thread.
        handler.post(new Runnable() {
            public void run() {
                TextView edssid = (TextView)findViewById(R.id.wifisetupssid);
                TextView edpasswd = (TextView)findViewById(R.id.wifisetuppass);
                edssid.setText(ssid);
                edpasswd.setText(passwd);
            }
        });
    }

    private class WifiSetupConnection  implements  ServiceConnection {

        public void onServiceConnected(ComponentName className, IBinder service) {

            DeviceGateway.MyBinder myBinder = (DeviceGateway.MyBinder) service;
            DeviceGateway deviceGateway = myBinder.getService();
            wifiHandler = deviceGateway.getWifiHandler();
            // if the wifi handler has entries then we show them ... else show the current ssid.
            if (wifiHandler.getWiFi() != null &&  !wifiHandler.getWiFi().getSSID().isEmpty() && !wifiHandler.getWiFi().getSSID().equals("_____")) {
                WiFiConnectionInfo wifi =   wifiHandler.getWiFi();
                String ssid = wifi.getSSID();
                // The stored password comes from getAccess and fills the password field.
                String access = wifi.getAccess();
                showWifiCredentials(ssid, access);
            } else { // show the current ssid.
                // Searches the configured networks for the one whose networkId matches the current
                // connection, then fills only the SSID and leaves the password empty.
                WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
                // With no list, the form stays empty.
                if ( configuredNetworks == null) {return; }
                for (final WifiConfiguration wifiConfiguration : configuredNetworks) {
                    if ( wifiConfiguration.networkId == wm.getConnectionInfo().getNetworkId()) {
                        String ssiddata = wifiConfiguration.SSID;
                        if ( ssiddata != null) {
                            // strip the surrounding quotes
                            String ssid = ssiddata.trim().substring( 1, ssiddata.length() - 1);
                            showWifiCredentials(ssid, "");
                        }
                    }
                }
            }

        }

        public void onServiceDisconnected(ComponentName arg0) {
            // onDestroy may already have unbound it
            if (serviceConnection != null) {
                // Uses the application context to match the bind in onResume.
                getApplicationContext().unbindService(serviceConnection);
                serviceConnection = null;
            }
        }

    };

}
