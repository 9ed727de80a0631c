/*
 * Handles the binding to the device gateway service for the IR TV screen. When the service
 * connects it keeps the gateway, points IRTVManager at the activity, loads data from the gateway,
 * registers IRTVManager's device store listener and then builds the view.
 */
package com.jalbenix.app.quarkifihome.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.ui.controller.irtv.IRTVManager;

public class IRTVServiceConnectionHandler implements ServiceConnection {
    private DeviceGateway nSvc;
    private AppCompatActivity activity;

    public IRTVServiceConnectionHandler(AppCompatActivity activity) {
        this.activity = activity;

    }

    public DeviceGateway getnSvc() {
        return nSvc;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        nSvc = ((DeviceGateway.MyBinder) service).getService();
        IRTVManager.getInstance().setActivity(activity);
        IRTVManager.getInstance().retrieveData(nSvc);
        // Removing the listener before adding it means a second connection does not add the same
        // listener on top of an existing registration.
        nSvc.removeListener(IRTVManager.getInstance().getDeviceStoreListner());
        nSvc.addListener(IRTVManager.getInstance().getDeviceStoreListner());
        Toast.makeText(activity.getApplicationContext(),
                "Retrieving device details!!!", Toast.LENGTH_SHORT).show();
        IRTVManager.getInstance().inflateView(true, -1);

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    public void setnSvc(DeviceGateway nSvc) {
        this.nSvc = nSvc;
    }
}
