/*
 * Shows the last cloud sync report and lets the user start a new sync through the DeviceGateway
 * service. The activity binds to the service from onResume through the application context, and
 * onServiceConnected stores the gateway and shows the report saved under "mysynch". gateway is set
 * only there, so startSynch and showLastSynch need the connection first. A sync starts only with a
 * login token, and its completion callback redraws the report on the UI thread and dismisses the
 * progress dialog.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SynchView extends AppCompatActivity{
    private DeviceGateway gateway;
    private ProgressDialog progressDialog;
    private ServiceConnection serviceConnection;

    /**
     * Takes a View so it can serve as a layout click handler; it only finishes the activity.
     */
    public void close(View v){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synch_view);
    }

    /**
     * Unbinds through the application context, the same context that bound. Clearing the field
     * lets a later onResume bind anew.
     */
    @Override
    protected void onDestroy() {
        Log.e("JalbenixHome", "Destroy getting invoked....");
        if(serviceConnection!=null) {
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.e("JalbenixHome", "PAuse getting invoked....");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Binds once per activity instance, and again only after a disconnect. The application
        // context is used, so the binding is not tied to this activity's context.
        if(serviceConnection==null) {
            Log.e("Synch view", "Again null recreating service....");
            Intent intent = new Intent(this, DeviceGateway.class);
            serviceConnection = new GatewayConnection();
            getApplicationContext().bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Without a token the login dialog is shown and no sync starts.
     */
    public void startSynch(View v){
        if(UserManager.getInstance().getHandler().getToken()==null){
            LoginLauncher lL=new LoginLauncher();
            lL.show(getFragmentManager(), "LoginLauncher");
        }else{
            // Created before the listener because synchCompleted dismisses this same dialog.
            progressDialog=new ProgressDialog(this);
            progressDialog.setMessage("Synchronizing with cloud source..");
            boolean result=gateway.getSynchManager().startSynch(new SynchJobListener() {
                @Override
                public void synchStarted() {
                    Log.e("synch", "syng started");
                }

                @Override
                public void synchCompleted(final SynchReport report) {
                    Log.e("synch", "synch finished");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showReport(report, SynchView.this);
                        }
                    });
                    progressDialog.dismiss();
                }
            });

            // The dialog is shown only when the sync manager accepts the start. When it returns
            // false, no progress is shown.
            if(result){
                progressDialog.show();
            }
        }
    }

    private class GatewayConnection implements ServiceConnection{

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service returning its own DeviceGateway.MyBinder, as a
            // service bound in the same process does.
            DeviceGateway.MyBinder binder=(DeviceGateway.MyBinder)service;
            gateway=binder.getService();
            showLastSynch();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onDestroy may already have unbound it
            if(serviceConnection!=null) {
                getApplicationContext().unbindService(serviceConnection);
                serviceConnection=null;
            }
        }
    }

    private void showLastSynch(){
        // A null report leaves the text views as laid out.
        SynchReport report=gateway.getSynchManager().getSynchStorage().getLastSynch("mysynch");
        showReport(report, this);
    }

    /**
     * The timestamp is read as milliseconds since the epoch and shown as month-day-year with a
     * 24-hour time, in the default locale and time zone. The six counts are written as plain
     * numbers.
     */
    private void showReport(SynchReport report, Activity activity){
        if(report!=null){
            TextView sTime=(TextView)activity.findViewById(R.id.synch_time);
            SimpleDateFormat myFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm");
            Date date = new Date(report.getTimestamp());
            sTime.setText(myFormat.format(date));
            ((TextView)activity.findViewById(R.id.dev_add)).setText(String.valueOf(report.getDevicesAdded()));
            ((TextView)activity.findViewById(R.id.dev_mod)).setText(String.valueOf(report.getDevicesModified()));
            ((TextView)activity.findViewById(R.id.dev_del)).setText(String.valueOf(report.getDevicesDeleted()));
            ((TextView)activity.findViewById(R.id.prop_add)).setText(String.valueOf(report.getPropertyAdded()));
            ((TextView)activity.findViewById(R.id.prop_mod)).setText(String.valueOf(report.getPropertyModified()));
            ((TextView)activity.findViewById(R.id.prop_del)).setText(String.valueOf(report.getPropertyDeleted()));
        }
    }
}
