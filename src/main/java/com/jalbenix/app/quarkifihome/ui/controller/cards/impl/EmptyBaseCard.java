/*
 * Shows a placeholder card whose button opens the DeviceManager activity. init inflates the layout
 * into the "cardholder" view and wires the button, and must run before setVisibility, which reads
 * cardRoot. refresh and every listener callback do nothing, so the card never changes after it is
 * set up.
 */
package com.jalbenix.app.quarkifihome.ui.controller.cards.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.DeviceManager;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.ui.controller.cards.DisplayCard;

public class EmptyBaseCard implements DisplayCard{

    private DeviceStoreListener listener;
    private LinearLayout cardRoot;



    /**
     * The listener is created once and reused, so registering and removing it use one object.
     */
    @Override
    public DeviceStoreListener getListener() {
        if (listener == null) {
            listener = new EmptyBaseCardListener();
        }
        return listener;
    }

    @Override
    public void init(final Activity activity, DeviceGateway gateway) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Since a parent is passed, the layout is attached to the cardholder and cardRoot becomes
        // that holder.
        cardRoot = (LinearLayout) inflater.inflate(R.layout.fragment_home_emptybasecard, (LinearLayout) activity.findViewById(R.id.cardholder));

        ImageButton emptyDeviceButton = (ImageButton) cardRoot.findViewById(R.id.emptydevice);
        emptyDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new DeviceManager activity from the host activity.
                Intent intentNew = new Intent(activity,DeviceManager.class);
                activity.startActivity(intentNew);
            }
        });
    }

    @Override
    public void refresh() {

    }

    @Override
    public void setVisibility(boolean visible) {
        // GONE removes the card from the layout instead of leaving blank space.
        CardView cv = cardRoot.findViewById(R.id.emptybasecard);
        if(visible) {
            cv.setVisibility(View.VISIBLE);
        } else {
            cv.setVisibility(View.GONE);
        }
    }
    /**
     * Each callback is empty, so device events have no effect on this card.
     */
    private class EmptyBaseCardListener implements DeviceStoreListener {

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
