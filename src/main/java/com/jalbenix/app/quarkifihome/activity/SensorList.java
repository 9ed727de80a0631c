/*
 * Shows the sensors held by the bound DeviceGateway service as table rows, and lets the user open
 * a sensor's alarm screen, flip its armed switch, or start a cloud sync. onResume binds the
 * service, and GatewayConnection then registers storeListener and builds the table with
 * refreshSensorList. Each store event posts another full rebuild on the UI thread. switchDevices
 * links each row's armed switch to its Device and is cleared and refilled on every rebuild.
 * ArmedSwitchListener uses it to write isArmed into that device's info JSON and push the change
 * through the gateway.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.cloudsvc.DeviceSynchGetJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.service.notification.MonitorCommunicator;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorList extends AppCompatActivity
{

    /**
     * Assigned in onServiceConnected together with connectedGateway; both point to the same
     * service instance.
     */
    private DeviceGateway gateway;
    /**
     * Non-null while a bind is in place; onResume binds only when this is null, and onDestroy and
     * onServiceDisconnected unbind and reset it.
     */
    private ServiceConnection serviceConnection;
    private DeviceStoreListener storeListener;
    /**
     * Replaced by each showSyncDialog call; the delayed dismiss runnables read this field, so they
     * act on the most recent dialog.
     */
    private ProgressDialog progressDialog;
    private Handler handler;


    private CompoundButton.OnCheckedChangeListener armedListener;
    /**
     * Keyed by the switch widget so the shared armedListener can find which device a toggle
     * belongs to; refreshSensorList empties and refills it with the rows it builds.
     */
    private ConcurrentHashMap<CompoundButton,Device> switchDevices;

    /**
     * Uses a new Handler on the calling thread's looper, so the sync starts only after the current
     * menu callback has returned.
     */
    private void refreshDevice()
    {
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchDevices();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_list);
        // Listener instances are created once so the same object can be passed to both addListener
        // and removeListener on the gateway.
        storeListener = new StoreChangeListener();
        armedListener = new ArmedSwitchListener();
        switchDevices = new ConcurrentHashMap<>();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Created on the main thread in onCreate, so the delayed dialog-dismiss runnables run on
        // the UI thread; onDestroy drops any that are still pending.
        handler = new Handler();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.device_refresh, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Detaches each tracked switch before the map is emptied.
        for(CompoundButton btn : switchDevices.keySet())
        {
            btn.setOnClickListener(null);
        }
        switchDevices.clear();

        // connectedGateway is set only once onServiceConnected has run, so this guards a destroy
        // that happens before the bind completes.
        if (connectedGateway != null)
            connectedGateway.removeListener(storeListener);
        if (serviceConnection != null)
        {
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
        // Without this, a pending 3 s or 15 s dismiss runnable could still run after the activity
        // is gone.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // The up arrow enabled in onCreate arrives here as android.R.id.home.
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.refreshdevice:
                refreshDevice();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Binds once per activity instance; serviceConnection is reset to null only when the
        // service disconnects (the next resume binds again) or in onDestroy.
        // The binding uses the application context, so it is not tied to this activity's context.
        if (serviceConnection == null)
        {
            Intent intent = new Intent(this, DeviceGateway.class);
            serviceConnection = new GatewayConnection();
            getApplicationContext().bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Used by refreshSensorList and ArmedSwitchListener, so neither may run before
     * onServiceConnected has set it.
     */
    private DeviceGateway connectedGateway;

    /**
     * Click handler for a row's RelativeLayout; it reads the label that addSensorRow wrote into
     * child 1 and maps it back to a type code. For example, "Fire/Temp Sensor" gives 1, which
     * opens FireAlarm with the deviceId tag as an extra. The labels here must match the strings
     * passed to addSensorRow in refreshSensorList.
     */
    public void openSensor(View view)
    {
        RelativeLayout parent = (RelativeLayout) view;
        TextView tv = (TextView) parent.getChildAt(1);
        // Sensor type codes: 0 motion, 1 fire, 2 smoke, 3 calling bell, 4 IVF
        int sensorTP = -1;

        String str = tv.getText().toString();
        switch (str)
        {
            case "Motion Sensor":
                sensorTP = 0;
                break;
            case "Fire/Temp Sensor":
                sensorTP = 1;
                break;
            case "Smoke/Temp Sensor":
                sensorTP = 2;
                break;
            case "IVF Level Sensor":
                sensorTP = 4;
                break;
            case "Calling Bell":
                sensorTP = 3;
                break;
        }

        Intent intent = null;
        switch (sensorTP)
        {
            case 0:
                intent = new Intent(this, MotionAlarm.class);
                intent.putExtra("deviceId", (String) parent.getTag(R.id.deviceId));
                break;
            case 1:
                intent = new Intent(this, FireAlarm.class);
                intent.putExtra("deviceId", (String) parent.getTag(R.id.deviceId));
                break;
            case 2:
                intent = new Intent(this, GasAlarm.class);
                intent.putExtra("deviceId", (String) parent.getTag(R.id.deviceId));
                break;
            case 4:
                intent = new Intent(this, IVFAlarm.class);
                intent.putExtra("deviceId", (String) parent.getTag(R.id.deviceId));
                break;
            case 3:
                intent = new Intent(this, CallingAlarm.class);
                intent.putExtra("deviceId", (String) parent.getTag(R.id.deviceId));
                break;

        }
        startActivity(intent);
    }

    /**
     * Each call builds a fresh dialog and schedules a 15 s dismissal, so the dialog closes even if
     * synchCompleted is never called.
     */
    private void showSyncDialog()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Synching Devices...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
                catch (Exception e)
                {
                    // A dismiss that throws clears the field.
                    progressDialog = null;
                }
            }
        }, 15 * 1000);
    }

    /**
     * Queues two independent jobs on ActionExecutor: the cloud device sync, whose completion
     * closes the dialog 3 s later, and a MonitorCommunicator multicast.
     */
    private void synchDevices()
    {
        showSyncDialog();
        ActionExecutor.execute(new DeviceSynchGetJob(new SynchJobListener()
        {
            @Override
            public void synchStarted()
            {
            }

            @Override
            public void synchCompleted(SynchReport syncReport)
            {
                // Posting through the main-thread handler moves the dismissal onto the UI thread
                // whatever thread reports completion.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                        catch (Exception e)
                        {
                            progressDialog = null;
                        }
                    }
                }, 3000);
            }
        }));

        ActionExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                MonitorCommunicator.getInstance().sendMulticast();
            }
        });
    }

    /**
     * Inflates one row and fills it by position inside the row's first child RelativeLayout: 0
     * holds a LinearLayout with the icon, then 1 the label, 2 name and location, 3 last alarm, 4
     * the armed switch and 5 the connectivity icon. Reordering the layout breaks these casts.
     */
    private void addSensorRow(TableLayout tl, Device device, int imageRes, String name)
    {
        LayoutInflater inflater = LayoutInflater.from(SensorList.this);
        TableRow tableRow = (TableRow) inflater.inflate(R.layout.activity_sensor_list_item, null);
        RelativeLayout tableest = (RelativeLayout) tableRow.getChildAt(0);

        // openSensor reads this tag to pass deviceId to the alarm screen.
        tableest.setTag(R.id.deviceId, device.getDeviceId());

        LinearLayout ll = (LinearLayout) ((RelativeLayout) tableRow.getChildAt(0)).getChildAt(0);
        ImageView imageview = (ImageView) ll.getChildAt(0);
        imageview.setImageResource(imageRes);

        RelativeLayout rlayout = (RelativeLayout) tableRow.getChildAt(0);
        TextView desc = (TextView) rlayout.getChildAt(1);
        desc.setText(name);

        TextView te = (TextView) ((RelativeLayout) tableRow.getChildAt(0)).getChildAt(2);
        // A device named "Hall" at location "Door" shows "Hall-Door".
        String locationDesc = device.getName() + "-" + device.getDeviceLocation();
        te.setText(locationDesc);

        TextView alrmTme = (TextView) ((RelativeLayout) tableRow.getChildAt(0)).getChildAt(3);
        String lastAlrmTime = null;
        // Any failure, including a missing lastFailureTime key or a non-string value, sets the
        // fallback text, which then shows as "Last Alarm : No recent alarms..". An empty string
        // leaves the layout's default text.
        try
        {
            JSONObject jsonObject = new JSONObject(device.getDeviceInfo());
            lastAlrmTime = (String) jsonObject.get("lastFailureTime");

        }
        catch (Exception e)
        {
            Log.e("SensorList", "Failed to parse device info" + e.getMessage());
            lastAlrmTime = "No recent alarms..";
        }
        if(lastAlrmTime!=null && !lastAlrmTime.isEmpty())
        {
            alrmTme.setText("Last Alarm : " + lastAlrmTime);
        }




        SwitchCompat armedToggle = (SwitchCompat) ((RelativeLayout) tableRow.getChildAt(0)).getChildAt(4);
        // Defaults to armed when the info JSON cannot be parsed or has no isArmed key.
        boolean isArmed = true;
        try
        {
            JSONObject jsonObject = new JSONObject(device.getDeviceInfo());
            isArmed = jsonObject.getBoolean("isArmed");
        }
        catch (Exception e)
        {
            Log.e("SensorList", "Failed to parse device info" + e.getMessage());
        }
        // The state is set before the listener is attached, so filling the row does not send an
        // update back to the gateway.
        armedToggle.setChecked(isArmed);
        if (isArmed) {
            armedToggle.setText("Armed");
        }
        else
        {
            armedToggle.setText("Disarmed");
        }
        armedToggle.setOnCheckedChangeListener(armedListener);
        // Registers the switch so ArmedSwitchListener can resolve it to this device.
        switchDevices.put(armedToggle, device);
        ImageView connectivityStatus = (ImageView) ((RelativeLayout) tableRow.getChildAt(0)).getChildAt(5);
        if (device.isConnectionState())
        {
            connectivityStatus.setImageResource(android.R.drawable.presence_online);
        }
        else
        {
            connectivityStatus.setImageResource(android.R.drawable.presence_offline);
        }
        tl.addView(tableRow);

    }

    /**
     * Must run on the UI thread after the gateway is connected. It unhooks and forgets the old
     * switches, clears the table and builds one row per stored device. Devices whose type string
     * matches none of the five cases get no row.
     */
    private void refreshSensorList()
    {
        TableLayout tl = (TableLayout) findViewById(R.id.sensorlistholder);
        for(CompoundButton btn : switchDevices.keySet())
        {
            btn.setOnClickListener(null);
        }
        switchDevices.clear();
        tl.removeAllViews();

        for (Device device : connectedGateway.getDeviceStorage().getDevices())
        {
            // Sensor type codes: 0 motion, 1 fire, 2 smoke, 3 calling bell, 4 IVF
            int sensorType = -1;
            String deviceTypeStr=device.getDeviceType();
            switch (deviceTypeStr)
            {
                case "MOTIONSENSOR":
                    sensorType = 0;
                    break;
                case "TFSENSOR":
                    sensorType = 1;
                    break;
                case "TEMPGASSENSOR":
                    sensorType = 2;
                    break;
                case "SENSORBELL":
                    sensorType = 3;
                    break;
                case "SENSORIVF":
                    sensorType = 4;
                    break;
                default:
                    break;
            }
        // The labels passed here are also the keys that openSensor switches on.
        switch (sensorType)
        {
            case 0:
            addSensorRow(tl, device, R.drawable.motion_icon, "Motion Sensor");
            break;
            case 1:
            addSensorRow(tl, device, R.drawable.fire_on, "Fire/Temp Sensor");
            break;
            case 2:
            addSensorRow(tl, device, R.drawable.smoke_icon, "Smoke/Temp Sensor");
            break;
            case 3:
                    addSensorRow(tl, device, R.drawable.callingbell_normal, "Calling Bell");
                break;
            case 4:
                addSensorRow(tl, device, R.drawable.fullsaline, "IVF Level Sensor");
                break;
            default:
                break;
            }
        }
    }

    private class GatewayConnection implements ServiceConnection
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast requires the service to hand back its own DeviceGateway.MyBinder.
            DeviceGateway.MyBinder binder = (DeviceGateway.MyBinder) service;
            gateway = binder.getService();
            // The listener is registered before the first rebuild, so store changes from now on
            // trigger further rebuilds.
            gateway.addListener(storeListener);
            connectedGateway=gateway;
            refreshSensorList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Bound on the application context in onResume; onDestroy may already have unbound it.
            if (serviceConnection == null)
                return;
            // Reaching this point means onDestroy has not unbound yet; clearing serviceConnection
            // lets the next onResume bind again.
            connectedGateway.removeListener(storeListener);
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }


    }

    /**
     * Shared by every armed switch and resolved to a device through switchDevices.
     */
    private class ArmedSwitchListener implements CompoundButton.OnCheckedChangeListener
    {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean vale) {
            // The label changes even when the switch is not found in the map.
            if (vale) {
                compoundButton.setText("Armed");
            } else {
                compoundButton.setText("Disarmed");
            }
            Device device= switchDevices.get(compoundButton);
            if(device==null)
                return;
            try
            {
                // The JSON starts from the info the row was built with, and the result replaces
                // the deviceInfo of the device fetched fresh from storage by ID.
                JSONObject jsonObject = new JSONObject(device.getDeviceInfo());
                jsonObject.put("isArmed", vale);
                Device toBeUpdated=connectedGateway.getDeviceStorage().getDevice(device.getDeviceId());
                toBeUpdated.setDeviceInfo(jsonObject.toString());
                connectedGateway.modifyDevice(toBeUpdated);
            }
            catch (JSONException j)
            {
                Log.e("SensorList","Failed to set armed status");
            }
        }
    }

    /**
     * Every callback except deviceDeleted posts a full table rebuild to the UI thread with
     * runOnUiThread, whatever thread the store calls from.
     */
    private class StoreChangeListener implements DeviceStoreListener
    {

        @Override
        public void deviceAdded(Device device)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                refreshSensorList();
                }
            });
        }

        @Override
        public void deviceDeleted(Device device) {
        }

        @Override
        public void deviceConnected(Device device)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    refreshSensorList();
                }
            });
        }

        @Override
        public void fireDeviceReady(Device device)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    refreshSensorList();
                }
            });
        }

        @Override
        public void deviceDetailsChanged(Device device)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshSensorList();
                }
            });
        }

        @Override
        public void deviceDisconnected(Device device) {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshSensorList();
                }
            });
        }

        @Override
        public void deviceStateChanged(Device device, String stateType, String stateValue) {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshSensorList();
                }
            });
        }
    }
}
