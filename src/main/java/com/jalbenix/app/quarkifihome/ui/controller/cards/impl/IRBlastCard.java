/*
 * Builds a home-screen card with one launcher button for each kind of infrared remote that IRBLAST
 * devices list, and opens the matching remote screen when a button is tapped. init inflates the
 * card into the shared card holder and fills it. refresh and the device listener rebuild the
 * buttons from the device store, clearing the holder first. The listener reacts only to
 * device-ready and details-changed events, and it moves to the UI thread before rebuilding. One
 * CardButtonClickListener serves every button and picks the screen by the clicked view's id; init
 * must run before refresh, setVisibility or any listener callback, because they read the fields it
 * sets.
 */
package com.jalbenix.app.quarkifihome.ui.controller.cards.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.ACRemoteView;
import com.jalbenix.app.quarkifihome.activity.IRTvDashBoard;
import com.jalbenix.app.quarkifihome.activity.MultimediaRemoteView;
import com.jalbenix.app.quarkifihome.activity.ProjectorRemoteView;
import com.jalbenix.app.quarkifihome.activity.ScreenRemoteView;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.ui.controller.cards.DisplayCard;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class IRBlastCard implements DisplayCard {
    private DeviceGateway gateway;
    private Activity activity;
    /**
     * Holds what inflate returns. With a non-null root that is the cardholder container itself, so
     * lookups through this field search every card in that holder, not only this one.
     */
    private LinearLayout cardLayout;
    private DeviceStoreListener deviceListener;
    private LinearLayout irButtonHolder;
    private CardButtonClickListener buttonClickListener;

    /**
     * Creates the listener on the first call and returns that same instance on every later call,
     * so registering and unregistering use one object.
     */
    @Override
    public DeviceStoreListener getListener() {
        if (deviceListener == null) {
            deviceListener = new UiRefreshDeviceListener();
        }
        return deviceListener;
    }

    @Override
    public void init(Activity currentActivity, DeviceGateway registry) {
        gateway = registry;
        activity = currentActivity;

        LayoutInflater inflater = (LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout container = currentActivity.findViewById(R.id.cardholder);
        cardLayout = (LinearLayout) inflater.inflate(R.layout.fragment_home_irblastcard, container);

        irButtonHolder = cardLayout.findViewById(R.id.mainirholder);
        buttonClickListener = new CardButtonClickListener();

        // Builds the buttons once now; later rebuilds come only from refresh or the listener.
        populateIrButtons();
    }

    @Override
    public void refresh() {
        populateIrButtons();
    }

    @Override
    public void setVisibility(boolean visibility) {
        CardView cardView = cardLayout.findViewById(R.id.irblastcard);
        if (visibility) {
            cardView.setVisibility(View.VISIBLE);
        } else {
            cardView.setVisibility(View.GONE);
        }
    }

    /**
     * Each start method ignores its View argument and opens one remote screen through the stored
     * activity.
     */
    public void startAC(View view) {
        Intent acIntent = new Intent(activity, ACRemoteView.class);
        activity.startActivity(acIntent);
    }

    public void startMusic(View view) {
        Intent audioIntent = new Intent(activity, MultimediaRemoteView.class);
        activity.startActivity(audioIntent);
    }

    public void startProjector(View view) {
        Intent projectorIntent = new Intent(activity, ProjectorRemoteView.class);
        activity.startActivity(projectorIntent);
    }

    public void startScreen(View view) {
        Intent screenIntent = new Intent(activity, ScreenRemoteView.class);
        activity.startActivity(screenIntent);
    }

    public void startTV(View view) {
        Intent tvIntent = new Intent(activity, IRTvDashBoard.class);
        activity.startActivity(tvIntent);
    }

    /**
     * Rebuilding touches views, so the two callbacks that rebuild post refresh through
     * runOnUiThread rather than calling it on the caller's thread. Connect, disconnect, add,
     * delete and state events leave the card as it is.
     */
    private class UiRefreshDeviceListener implements DeviceStoreListener {

        @Override
        public void deviceDisconnected(Device device) {
        }

        @Override
        public void deviceDeleted(Device device) {
        }

        @Override
        public void deviceStateChanged(Device device, String s, String s1) {
        }

        @Override
        public void fireDeviceReady(Device device) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }

        @Override
        public void deviceAdded(Device device) {
        }

        @Override
        public void deviceDetailsChanged(Device device) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }

        @Override
        public void deviceConnected(Device device) {
        }
    }

    /**
     * Clears the holder, then adds a row for each non-empty known key in the deviceInfo JSON of
     * every device whose type contains IRBLAST. Example: info {ac: 1, tv: empty, fan: 1} yields
     * only the ac row, because tv is empty and fan has no case. Two IRBLAST devices that both list
     * ac give two ac rows, both wired to the same listener.
     */
    private void populateIrButtons() {
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        irButtonHolder.removeAllViews();

        for (Device device : gateway.getDeviceStorage().getDevices()) {
            if (!device.getDeviceType().contains("IRBLAST")) {
                continue;
            }

            // The try wraps one device, so bad JSON skips only the rest of that device. Rows it
            // already added stay, and later devices are still processed.
            try {
                JSONObject buttonState = new JSONObject(device.getDeviceInfo());
                Iterator<String> buttonKeys = buttonState.keys();

                while (buttonKeys.hasNext()) {
                    String button = buttonKeys.next();
                    String buttonValue = buttonState.getString(button);

                    if (buttonValue.isEmpty()) {
                        continue;
                    }

                    int layoutId = -1;
                    int imageButtonId = -1;

                    switch (button) {
                        case "ac":
                            layoutId = R.layout.fragment_home_irblastcard_ac;
                            imageButtonId = R.id.acimagebtn;
                            break;
                        case "proj":
                            layoutId = R.layout.fragment_home_irblastcard_proj;
                            imageButtonId = R.id.projimagebtn;
                            break;
                        case "scr":
                            layoutId = R.layout.fragment_home_irblastcard_scr;
                            imageButtonId = R.id.scrimagebtn;
                            break;
                        case "multi":
                            layoutId = R.layout.fragment_home_irblastcard_avr;
                            imageButtonId = R.id.avrimagebtn;
                            break;
                        case "tv":
                            layoutId = R.layout.fragment_home_irblastcard_tv;
                            imageButtonId = R.id.tvimagebtn;
                            break;
                        // Inside the switch, continue moves on to the next key of the while loop,
                        // so unknown keys add nothing.
                        default:
                            continue;
                    }

                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The row is inflated without attaching, then appended to irButtonHolder, so
                    // the lookup below searches only the new row.
                    View inflatedLayout = inflater.inflate(layoutId, irButtonHolder, false);
                    irButtonHolder.addView(inflatedLayout);
                    ImageButton imageButton = inflatedLayout.findViewById(imageButtonId);

                    // A row whose layout lacks the expected button id is still shown but does
                    // nothing when tapped.
                    if (imageButton != null) {
                        imageButton.setOnClickListener(buttonClickListener);
                    }
                }
            } catch (JSONException e) {
                Log.e("JSON erro", e.getMessage());
            }
        }
    }

    /**
     * Maps the clicked button's id to its start method; any other id is ignored.
     */
    private class CardButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.acimagebtn:
                    startAC(view);
                    break;
                case R.id.scrimagebtn:
                    startScreen(view);
                    break;
                case R.id.projimagebtn:
                    startProjector(view);
                    break;
                case R.id.avrimagebtn:
                    startMusic(view);
                    break;
                case R.id.tvimagebtn:
                    startTV(view);
                    break;
            }
        }
    }
}
