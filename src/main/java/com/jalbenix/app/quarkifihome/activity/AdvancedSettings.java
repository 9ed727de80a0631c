/*
 * Edits one advanced setting, the "home" sync flag, through a single checkbox. onResume binds to
 * the DeviceGateway service, and once it connects the stored flag is read from StorageHandler's
 * advanced setting storage and shown in the checkbox. The save action in the menu writes the
 * checkbox back to that storage and closes the screen, while Up closes without saving. Binding and
 * unbinding both use the application context and the serviceConnection field, which is non-null
 * only while a binding is held.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;

public class AdvancedSettings extends AppCompatActivity {

    /**
     * Created together with the activity, so it posts to the thread that constructed it, normally
     * the main thread.
     */
    final Handler handler = new Handler();
    private DeviceGateway gateway;
    private ServiceConnection serviceConnection;

    public void cancel() {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adv_setting_key);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.form_actions, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        // Unbinds only while a binding is held.
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                cancel();
                break;
            // save_form writes the setting. Every item returns true below, so no item reaches the
            // default handling.
            case R.id.save_form:
                setKey();
                break;
        }


        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check keeps a single binding across repeated resumes. The field is cleared only
        // by onDestroy or a disconnect.
        if (serviceConnection == null) {
            final Intent intent = new Intent(this, DeviceGateway.class);
            serviceConnection = new GatewayConnection();
            getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }


    }

    public void setKey() {
        CheckBox checkBox = (CheckBox) findViewById(R.id.synch_id);
        // The checkbox is read only on save, so toggling it without saving changes nothing in
        // storage.
        StorageHandler.getInstance().getAdvSettingStorage().setSynchType("home", checkBox.isChecked());
        Toast.makeText(getApplicationContext(), "Saved Synch Settings!!!", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void updateSynchCheckBox(final boolean status) {

        // The checkbox update is posted to the handler rather than set directly.
        handler.post(new Runnable() {
            @Override
            public void run() {
                CheckBox checkBox = (CheckBox) findViewById(R.id.synch_id);
                checkBox.setChecked(status);
            }
        });
    }


    private class GatewayConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            gateway = ((DeviceGateway.MyBinder) binder).getService();
            // The stored value is shown only after the service connects, so until then the
            // checkbox keeps its layout default.
            boolean status = StorageHandler.getInstance().getAdvSettingStorage().getSynchType("home");
            updateSynchCheckBox(status);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Skipped once onDestroy has unbound, so the connection is never unbound twice.
            if (serviceConnection != null) {
                getApplicationContext().unbindService(serviceConnection);
                serviceConnection = null;
            }
        }
    }


}
