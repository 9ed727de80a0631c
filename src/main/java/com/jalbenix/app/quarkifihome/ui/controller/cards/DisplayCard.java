/*
 * Contract for a card that is initialized with an activity and device gateway, then refreshed,
 * shown or hidden, and that supplies a device store listener.
 */
package com.jalbenix.app.quarkifihome.ui.controller.cards;

import android.app.Activity;

import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;

/**
 * Interface for the display cards.
 */
public interface DisplayCard {
    DeviceStoreListener getListener();
    void init(Activity activity, DeviceGateway deviceGateway);
    void refresh();
    void setVisibility(boolean visible);
}
