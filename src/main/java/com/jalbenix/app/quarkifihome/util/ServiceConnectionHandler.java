/*
 * Binds an activity to the DeviceGateway service and keeps the service once the binder arrives. If
 * no usable Wi-Fi record is stored, it sends the user to PropertySetup. Otherwise it hands the
 * service to RoomLightsManager, which loads and shows the devices. Disconnection does nothing, so
 * nSvc keeps its last value.
 */
package com.jalbenix.app.quarkifihome.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.activity.PropertySetup;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.ui.controller.roomlight.RoomLightsManager;

public class ServiceConnectionHandler implements ServiceConnection {
    private AppCompatActivity activity;
    private DeviceGateway nSvc;

    public DeviceGateway getnSvc() {
        return nSvc;
    }

    public void setnSvc(DeviceGateway nSvc) {
        this.nSvc = nSvc;
    }

    public ServiceConnectionHandler(AppCompatActivity activity){
        this.activity=activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder) {
        DeviceGateway.MyBinder binder = (DeviceGateway.MyBinder)iBinder;
        nSvc = binder.getService();

        // A missing Wi-Fi record, or one whose SSID is the fixed underscore string, both lead to
        // setup. The current activity is finished so that back does not return to it.
        if (nSvc.getWifiHandler().getWiFi() == null || nSvc.getWifiHandler().getWiFi().getSSID().equals("_____")){
            activity.startActivity(new Intent(activity, PropertySetup.class));
            activity.finish();
        }else{
            RoomLightsManager.getInstance().setActivity(activity);
            RoomLightsManager.getInstance().retrieveData(nSvc);
            // Removing the listener before adding it keeps repeated connections from registering
            // the same store listener twice.
            nSvc.removeListener(RoomLightsManager.getInstance().getDeviceStoreListner());
            nSvc.addListener(RoomLightsManager.getInstance().getDeviceStoreListner());
            Toast.makeText(activity.getApplicationContext(),"Retrieving device details!!!",Toast.LENGTH_SHORT).show();
            RoomLightsManager.getInstance().inflateView(true,-1);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {

    }
}
