/*
 * Shows the stored scenes as a row of icon buttons on the home screen and runs a scene when its
 * button is tapped. init inflates the card, wires the button that opens the full scenarios screen
 * and builds the rows. refresh rebuilds the rows from the gateway's scene storage. Each button
 * carries its scene id as its tag, which the shared click listener reads and hands to a new
 * SceneLauncher; device events are ignored, so the row changes only when refresh is called.
 */
package com.jalbenix.app.quarkifihome.ui.controller.cards.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.Scenarios;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.ui.controller.cards.DisplayCard;
import com.jalbenix.app.quarkifihome.ui.controller.scene.SceneLauncher;

public class SceneCard implements DisplayCard {
    private DeviceGateway gateway;
    private Activity activity;
    /**
     * Holds the cardholder container that inflate returns when given a non-null root, so id
     * lookups through this field search the whole holder.
     */
    private LinearLayout cardLayout;
    private DeviceStoreListener deviceListener;
    private LinearLayout sceneHolder;
    private SceneClickListener sceneClickListener;

    /**
     * Returns one lazily created listener that ignores all device events.
     */
    @Override
    public DeviceStoreListener getListener() {
        if (deviceListener == null) {
            deviceListener = new NoOpDeviceListener();
        }
        return deviceListener;
    }

    @Override
    public void init(Activity currentActivity, DeviceGateway registry) {
        gateway = registry;
        activity = currentActivity;

        LayoutInflater inflater = (LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout container = currentActivity.findViewById(R.id.cardholder);
        cardLayout = (LinearLayout) inflater.inflate(R.layout.fragment_home_scenecard, container);

        sceneHolder = cardLayout.findViewById(R.id.sceneholder);

        ImageButton imageButton = cardLayout.findViewById(R.id.imageButton26);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent scenarioActivityIntent = new Intent(activity, Scenarios.class);
                activity.startActivity(scenarioActivityIntent);
            }
        });

        sceneClickListener = new SceneClickListener();

        populateScenes();
    }

    @Override
    public void refresh() {
        populateScenes();
    }

    @Override
    public void setVisibility(boolean visibility) {
        CardView cardView = cardLayout.findViewById(R.id.scenecard);
        if (visibility) {
            cardView.setVisibility(View.VISIBLE);
        } else {
            cardView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the holder and rebuilds every scene button, so repeated calls do not stack rows.
     */
    private void populateScenes() {
        sceneHolder.removeAllViews();

        for (Scene scene : gateway.getSceneInfoStorage().getAllScenes()) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the item is attached only by the addView below, and the
            // layout's root layout parameters are not applied.
            LinearLayout sceneItem = (LinearLayout) inflater.inflate(R.layout.fragment_home_scenecard_card, null);

            int imageId = R.drawable.home_icon_white;

            // The icon comes from the lowercased scene id. movie is checked first, so an id
            // containing both movie and night gets the movie icon; any other id keeps the home
            // icon.
            if (scene.getSceneId().toLowerCase().contains("movie")) {
                imageId = R.drawable.movie_icon_white;
            } else if (scene.getSceneId().toLowerCase().contains("night")) {
                imageId = R.drawable.night_scene_white;
            }

            // The item layout must have the button as child 0 and the text as child 1, or these
            // casts fail.
            ImageButton imageButton = (ImageButton) sceneItem.getChildAt(0);
            imageButton.setTag(scene.getSceneId());
            imageButton.setOnClickListener(sceneClickListener);
            imageButton.setImageResource(imageId);

            TextView textView = (TextView) sceneItem.getChildAt(1);
            textView.setText(scene.getSceneId());

            sceneHolder.addView(sceneItem);
        }
    }

    private class NoOpDeviceListener implements DeviceStoreListener {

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
        }

        @Override
        public void deviceAdded(Device device) {
        }

        @Override
        public void deviceDetailsChanged(Device device) {
        }

        @Override
        public void deviceConnected(Device device) {
        }
    }

    private class SceneClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The tag set in populateScenes is the scene id. A new SceneLauncher is created for
            // each tap.
            String sceneId = (String) view.getTag();
            SceneLauncher sceneLauncher = new SceneLauncher(activity, gateway);
            sceneLauncher.triggerScene(sceneId);
        }
    }
}
