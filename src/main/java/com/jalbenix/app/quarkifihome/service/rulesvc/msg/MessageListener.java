package com.jalbenix.app.quarkifihome.service.rulesvc.msg;

import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;

public class MessageListener implements DeviceStoreListener {

    @Override
    public void deviceAdded(Device d) {

    }

    @Override
    public void deviceDeleted(Device d) {

    }

    /**
     * Only state changes are acted on; the other callbacks do nothing.
     */
    @Override
    public void deviceStateChanged(Device d, String oldState, String newState) {
        /**
         * This method gets called when external device status change happens.
         * Here, oldState is the previous device state and newState is the
         * current/new state of the device.
         * */
        if (oldState.equals(newState))
            return;
        // Equal strings were dropped above; the comparison is textual, so the same JSON with a
        // different key order still gets queued.
        MessageHandler.getInstance().handleMessage(d, oldState, newState);
    }

    @Override
    public void deviceConnected(Device d) {

    }

    @Override
    public void deviceDisconnected(Device d) {

    }

    @Override
    public void deviceDetailsChanged(Device d) {

    }

    @Override
    public void fireDeviceReady(Device d) {

    }
}
