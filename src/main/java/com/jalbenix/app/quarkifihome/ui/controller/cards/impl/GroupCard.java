/*
 * Implements DisplayCard with no behaviour: init adds no views, refresh and setVisibility do
 * nothing, and the listener ignores every device event. Only getListener does any work, creating
 * one listener the first time it is asked and returning that same object after.
 */
package com.jalbenix.app.quarkifihome.ui.controller.cards.impl;

import android.app.Activity;

import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.ui.controller.cards.DisplayCard;

public class GroupCard implements DisplayCard{


    /**
     * Package-private and null until getListener first runs.
     */
    DeviceStoreListener listener;

    @Override
    public DeviceStoreListener getListener() {
        if (listener == null) {
            listener = new GroupCardListener();
        }
        return listener;
    }

    @Override
    public void init(final Activity activity, DeviceGateway gateway) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void setVisibility(boolean visible) {

    }
    /**
     * Every callback is empty, so registering this listener has no visible effect.
     */
    private class GroupCardListener implements DeviceStoreListener {

        @Override
        public void deviceAdded(Device device) {

        }

        @Override
        public void deviceDeleted(Device device) {

        }

        @Override
        public void deviceConnected(Device device) {

        }

        @Override
        public void deviceDisconnected(Device device) {

        }

        @Override
        public void deviceDetailsChanged(Device device) {

        }

        @Override
        public void deviceStateChanged(Device device, String key, String value) {

        }
        @Override
        public void fireDeviceReady(Device device) {

        }
    }
}
