/*
 * Completion callback for the discoverer's credential push. It forwards the reported message and
 * the id parsed from the SSID to finishOff, which ignores it if it is already finishing.
 */
package com.jalbenix.app.quarkifihome.activity;

import com.jalbenix.app.quarkifihome.util.DeviceCallable;

class DeviceFinishCallback implements DeviceCallable {
    final ConnectRunnable connect;
    final String deviceId;

    DeviceFinishCallback(ConnectRunnable connect, String deviceId) {
        this.connect = connect;
        this.deviceId = deviceId;
    }

    @Override
    public void finish(String message) {
        connect.listener.owner.finishOff(message, deviceId);

    }
}
