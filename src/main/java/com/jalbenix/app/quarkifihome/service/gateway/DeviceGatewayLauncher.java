/*
 * Broadcast receiver that starts the DeviceGateway service for any intent it receives, without
 * checking the action.
 */
package com.jalbenix.app.quarkifihome.service.gateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeviceGatewayLauncher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent It=new Intent(context,DeviceGateway.class);
        context.startService(It);
    }
}
