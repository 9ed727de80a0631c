/*
 * Builds one shared list of six display cards, each initialized with the activity and device
 * gateway, and shows or hides them from the stored devices and scenes. getCards builds the list
 * only when it is missing or empty, so clear forces fresh cards on the next call. refreshCards
 * addresses cards by position, so the creation order is the contract between the two methods.
 */
package com.jalbenix.app.quarkifihome.ui.controller.cards;

import android.app.Activity;

import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.ui.controller.cards.impl.BaseCard;
import com.jalbenix.app.quarkifihome.ui.controller.cards.impl.EmptyBaseCard;
import com.jalbenix.app.quarkifihome.ui.controller.cards.impl.EmptySceneCard;
import com.jalbenix.app.quarkifihome.ui.controller.cards.impl.IRBlastCard;
import com.jalbenix.app.quarkifihome.ui.controller.cards.impl.LightsCard;
import com.jalbenix.app.quarkifihome.ui.controller.cards.impl.SceneCard;

import java.util.ArrayList;
import java.util.List;

public class DisplayCardFactory {
    private Activity activity;
    /**
     * Null until the first getCards call; positions 0 to 5 are fixed by the order of creation.
     */
    List<DisplayCard> cards;

    private final static DisplayCardFactory instance = new DisplayCardFactory();

    private DisplayCardFactory() {

    }

    public static DisplayCardFactory getInstance() {
        return instance;
    }

    public void clear() {
        if (null != cards) {
            cards.clear();
        }
    }

    /**
     * The activity is recorded on every call, but cards that already exist keep the activity and
     * gateway they were initialized with.
     */
    public List<DisplayCard> getCards(Activity activity, DeviceGateway deviceGateway) {
        this.activity = activity;

        // create cards first
        if (null == cards || 0 == cards.size()) {
            cards = new ArrayList<DisplayCard>();
            DisplayCard card;

            card = new EmptyBaseCard();
            card.init(activity, deviceGateway);
            cards.add(card);

            card = new BaseCard();
            card.init(activity, deviceGateway);
            cards.add(card);

            card = new LightsCard();
            card.init(activity, deviceGateway);
            cards.add(card);

            card = new IRBlastCard();
            card.init(activity, deviceGateway);
            cards.add(card);

            card = new EmptySceneCard();
            card.init(activity, deviceGateway);
            cards.add(card);

            card = new SceneCard();
            card.init(activity, deviceGateway);
            cards.add(card);
        }

        // examine and set the visibility each card
        refreshCards(deviceGateway);

        return cards;
    }

    /**
     * Returns false until getCards has recorded an activity, otherwise whether the given one
     * equals it.
     */
    public boolean matchActivity(Activity activity) {
        if (null != this.activity)
            return (activity.equals(this.activity) ? true : false);
        return false;
    }

    /**
     * Needs the list built by getCards first, since it reads indexes 0 to 5 directly.
     */
    public void refreshCards(DeviceGateway deviceGateway) {
        // check all the devices
        List<Device> devices = deviceGateway.getDeviceStorage().getDevices();
        // For example, one device whose type contains IRBLAST shows cards 1, 2 and 3 and hides
        // card 0; with no devices only card 0 of these four shows.
        if (0 < devices.size()) {
            cards.get(0).setVisibility(false); // EmptyBase card
            cards.get(1).setVisibility(true);  // base card
            cards.get(2).setVisibility(true);  // lights card
            cards.get(3).setVisibility(false); // IRBlast card
            // the IRBlast card shows only if an IRBlast device exists
            boolean found = false;
            for (Device device : devices) {
                // A substring test, so any device type containing IRBLAST counts, and the loop
                // stops at the first match.
                if (device.getDeviceType().contains("IRBLAST")) {
                    // find the first IRBlast
                    found = true;
                    break;
                }
            }
            if (found) {
                cards.get(3).setVisibility(true);
            }
        } else {
            cards.get(0).setVisibility(true);  // EmptyBase card
            cards.get(1).setVisibility(false); // base card
            cards.get(2).setVisibility(false); // lights card
            cards.get(3).setVisibility(false); // IRBlast card
        }

        // check if a scene exists
        if (0 < deviceGateway.getSceneInfoStorage().getAllScenes().size()) {
            cards.get(4).setVisibility(false); // EmptyScene Card
            cards.get(5).setVisibility(true); // Scene Card
        } else {
            cards.get(4).setVisibility(true); // EmptyScene Card
            cards.get(5).setVisibility(false); // Scene Card
        }
    }
}
