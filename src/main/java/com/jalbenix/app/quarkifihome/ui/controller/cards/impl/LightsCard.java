/*
 * Fills the home-screen power card with four ring charts, each showing an on/total label and a 0
 * to 100 percentage: dimmers on, main switches on, light loads on, and switch devices connected.
 * refresh sends all four counters to ActionExecutor in one Runnable. Each counter reads the device
 * store, skips the view work when its text matches the last one drawn, and otherwise posts the
 * chart update with runOnUiThread. The device listener calls refresh on every event except
 * device-ready; init inflates the card, draws it once and wires three buttons that open the power
 * or reporting screens, and it must run before refresh or setVisibility.
 */
package com.jalbenix.app.quarkifihome.ui.controller.cards.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.PowerNavigator;
import com.jalbenix.app.quarkifihome.activity.Reporting;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.ui.controller.cards.DisplayCard;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.renretor.widgets.FitChart;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LightsCard implements DisplayCard {
    private DeviceGateway gateway;
    private Activity activity;
    private LinearLayout cardLayout;
    /**
     * The chart and label fields are reassigned from a fresh lookup inside each UI-thread update,
     * so they hold only the views found last.
     */
    private FitChart dimmerChart;
    private TextView dimmerLabel;
    private FitChart switchChart;
    private TextView switchLabel;
    private FitChart lightChart;
    private TextView lightLabel;
    private FitChart connectedChart;
    private TextView connectedLabel;

    /**
     * The last on/total text drawn for each chart, used to skip redraws. Starting empty means the
     * first update always draws, because the text always contains a slash.
     */
    private String lastConnectedText = "";
    private String lastSwitchText = "";
    private String lastDimmerText = "";
    private String lastLightText = "";

    /**
     * Package-private and created lazily by getListener, which returns the same instance on every
     * later call.
     */
    DeviceStoreListener deviceListener;

    @Override
    public DeviceStoreListener getListener() {
        if (deviceListener == null) {
            deviceListener = new LightsCard.RefreshOnChangeListener();
        }
        return deviceListener;
    }

    @Override
    public void init(Activity currentActivity, DeviceGateway registry) {
        gateway = registry;
        activity = currentActivity;

        LayoutInflater inflater = (LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout container = currentActivity.findViewById(R.id.cardholder);
        // With a non-null root, inflate attaches the layout and returns the cardholder itself, so
        // lookups through cardLayout span every card in that holder.
        cardLayout = (LinearLayout) inflater.inflate(R.layout.fragment_home_powercard, container);

        refresh();

        // These lookups go through the activity rather than cardLayout, so the ids must exist
        // somewhere in the activity's view tree. A missing id gives null here, and the
        // setOnClickListener call then fails.
        ImageView lightImage = currentActivity.findViewById(R.id.pwrimg);
        lightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent lightActivity = new Intent(activity, PowerNavigator.class);
                activity.startActivity(lightActivity);
            }
        });

        // Both the image and this button open the same power screen.
        Button lightsAndSwitchBtn = currentActivity.findViewById(R.id.button5);
        lightsAndSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent lightActivity = new Intent(activity, PowerNavigator.class);
                activity.startActivity(lightActivity);
            }
        });

        Button reportingButton = currentActivity.findViewById(R.id.button8);
        reportingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent reportingIntent = new Intent(activity, Reporting.class);
                activity.startActivity(reportingIntent);
            }
        });
    }

    @Override
    public void refresh() {
        // One Runnable runs the four counters in order, and each one decides by itself whether to
        // redraw.
        ActionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                updateDimmerChart();
                updateSwitchStateChart();
                updateLightBulbChart();
                updateConnectedSwitchChart();
            }
        });
    }

    @Override
    public void setVisibility(boolean visibility) {
        CardView cardView = cardLayout.findViewById(R.id.powercard);
        if (visibility) {
            cardView.setVisibility(View.VISIBLE);
        } else {
            cardView.setVisibility(View.GONE);
        }
    }

    /**
     * Every device event except fireDeviceReady triggers a full refresh, because adds, deletes,
     * connection changes and state or detail changes each feed at least one chart.
     */
    private class RefreshOnChangeListener implements DeviceStoreListener {

        @Override
        public void deviceAdded(Device device) {
            refresh();
        }

        @Override
        public void deviceConnected(Device device) {
            refresh();
        }

        @Override
        public void deviceDisconnected(Device device) {
            refresh();
        }

        @Override
        public void fireDeviceReady(Device device) {
        }

        @Override
        public void deviceDetailsChanged(Device device) {
            refresh();
        }

        @Override
        public void deviceStateChanged(Device device, String s, String s1) {
            refresh();
        }

        @Override
        public void deviceDeleted(Device device) {
            refresh();
        }
    }

    /**
     * Counts dimmer channels: every state key containing dimmer_ on connected devices whose type
     * contains SWITCH, except a type of exactly SWITCHYL. Any value other than the string 0 counts
     * as on. Example: states {dimmer_1: 0, dimmer_2: 40} and {dimmer_1: 100} give 2 on out of 3,
     * so 100*2/3 = 66.67 rounds to 67 and the label reads 2/3.
     */
    private void updateDimmerChart() {
        float dimmerIsOn = 0;
        float totalDimmers = 0;

        for (Device device : gateway.getDeviceStorage().getDevices()) {
            if (device.getDeviceType().contains("SWITCH") && !device.getDeviceType().equals("SWITCHYL") && device.isConnectionState()) {
                try {
                    JSONObject switchState = new JSONObject(device.getDeviceState());
                    Iterator<String> dimmerKeys = switchState.keys();

                    while (dimmerKeys.hasNext()) {
                        String dimmerKey = dimmerKeys.next();
                        if (dimmerKey.contains("dimmer_")) {
                            totalDimmers = totalDimmers + 1;
                            if (!switchState.getString(dimmerKey).equals("0")) {
                                dimmerIsOn = dimmerIsOn + 1;
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A device whose state is not valid JSON is logged and left out of both
                    // counts.
                    Log.e("JSON erro", e.getMessage());
                }
            }
        }

        float totalDimmersValue = 0;
        if (totalDimmers > 0) {
            // Math.round keeps the ring at whole percents. With no dimmers the value stays 0, so
            // there is no division by zero.
            totalDimmersValue = Math.round(100f * dimmerIsOn / totalDimmers);
        }
        String infoText = "" + (int) dimmerIsOn + "/" + (int) totalDimmers;

        // The text alone decides redraws: the percentage comes from the same two counts, so equal
        // text means an equal chart.
        if (infoText.equalsIgnoreCase(lastDimmerText)) {
            return;
        }
        lastDimmerText = infoText;

        final float chartValue = totalDimmersValue;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The views are looked up on the UI thread each time rather than cached at init.
                dimmerChart = cardLayout.findViewById(R.id.fitChart5);
                dimmerLabel = cardLayout.findViewById(R.id.textView25);

                dimmerChart.setMinValue(0f);
                dimmerChart.setMaxValue(100f);
                dimmerChart.setValue(chartValue);
                dimmerLabel.setText(infoText);
            }
        });
    }

    /**
     * Counts one main key per connected switch device, chosen by its exact type. A device of any
     * other SWITCH type, or a key not tied to its type, adds nothing. Example: a connected SWITCH4
     * with switch_3 at 1 and switch_1 at 0 adds 1 to the total and 1 to the on count, and switch_1
     * is ignored.
     */
    private void updateSwitchStateChart() {
        float switchIsOn = 0;
        float totalSwitches = 0;

        for (Device device : gateway.getDeviceStorage().getDevices()) {
            if (device.getDeviceType().contains("SWITCH") && !device.getDeviceType().equals("SWITCHYL") && device.isConnectionState()) {
                try {
                    JSONObject switchState = new JSONObject(device.getDeviceState());
                    Iterator<String> switchKeys = switchState.keys();

                    while (switchKeys.hasNext()) {
                        String switchKey = switchKeys.next();

                        // SWITCH10/SWITCH7/SWITCH8 - switch_4, SWITCH6/5/4 - switch_3, SWITCH1/SWITCHMP - switch_1
                        if ((switchKey.equals("switch_4") && (device.getDeviceType().equals("SWITCH10") || device.getDeviceType().equals("SWITCH7") || device.getDeviceType().equals("SWITCH8"))) ||
                                (switchKey.equals("switch_3") && (device.getDeviceType().equals("SWITCH6") || device.getDeviceType().equals("SWITCH5") || device.getDeviceType().equals("SWITCH4"))) ||
                                (switchKey.equals("switch_1") && (device.getDeviceType().equals("SWITCH1") || device.getDeviceType().equals("SWITCHMP")))) {
                            totalSwitches = totalSwitches + 1;
                            if (!switchState.getString(switchKey).equals("0")) {
                                switchIsOn = switchIsOn + 1;
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("JSON erro", e.getMessage());
                }
            }
        }

        float totalSwitchesValue = 0;
        if (totalSwitches > 0) {
            totalSwitchesValue = Math.round(100f * switchIsOn / totalSwitches);
        }
        String infoText = "" + (int) switchIsOn + "/" + (int) totalSwitches;

        if (infoText.equalsIgnoreCase(lastSwitchText)) {
            return;
        }
        lastSwitchText = infoText;

        final float chartValue = totalSwitchesValue;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchChart = cardLayout.findViewById(R.id.fitChart2);
                switchLabel = cardLayout.findViewById(R.id.textView18);

                switchChart.setMinValue(0f);
                switchChart.setMaxValue(100f);
                switchChart.setValue(chartValue);
                switchLabel.setText(infoText);
            }
        });
    }

    /**
     * Counts switch channels whose label in the device info names a light. A state key containing
     * switch is used only when the info has a non-null entry under the same key, and that entry,
     * lowercased, contains bulb, light, led, lamp or tube as a substring. Example: info {switch_2:
     * Hall Lamp} with state {switch_2: 1} adds one light that is on.
     */
    private void updateLightBulbChart() {
        float lightBulbsOn = 0;
        float totalBulbs = 0;

        for (Device device : gateway.getDeviceStorage().getDevices()) {
            if (device.getDeviceType().contains("SWITCH") && !device.getDeviceType().equals("SWITCHYL") && device.isConnectionState()) {
                try {
                    // Both documents are parsed inside one try, so invalid JSON in either one
                    // drops the whole device.
                    JSONObject switchState = new JSONObject(device.getDeviceState());
                    JSONObject switchInfo = new JSONObject(device.getDeviceInfo());
                    Iterator<String> bulbKeys = switchState.keys();

                    while (bulbKeys.hasNext()) {
                        String bulbKey = bulbKeys.next();
                        if (bulbKey.contains("switch") && switchInfo.isNull(bulbKey) == false) {
                            if (switchInfo.getString(bulbKey).toLowerCase().contains("bulb") ||
                                    switchInfo.getString(bulbKey).toLowerCase().contains("light") ||
                                    switchInfo.getString(bulbKey).toLowerCase().contains("led") ||
                                    switchInfo.getString(bulbKey).toLowerCase().contains("lamp") ||
                                    switchInfo.getString(bulbKey).toLowerCase().contains("tube")) {
                                totalBulbs = totalBulbs + 1;
                                if (!switchState.getString(bulbKey).equals("0")) {
                                    lightBulbsOn = lightBulbsOn + 1;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("JSON erro", e.getMessage());
                }
            }
        }

        float totalBulbsValue = 0;
        if (totalBulbs > 0) {
            totalBulbsValue = Math.round(100f * lightBulbsOn / totalBulbs);
        }
        String infoText = "" + (int) lightBulbsOn + "/" + (int) totalBulbs;

        if (infoText.equalsIgnoreCase(lastLightText)) {
            return;
        }
        lastLightText = infoText;

        final float chartValue = totalBulbsValue;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lightChart = cardLayout.findViewById(R.id.fitChart4);
                lightLabel = cardLayout.findViewById(R.id.textView24);

                lightChart.setMinValue(0f);
                lightChart.setMaxValue(100f);
                lightChart.setValue(chartValue);
                lightLabel.setText(infoText);
            }
        });
    }

    /**
     * Unlike the other counters, this one includes SWITCHYL and disconnected devices: its total is
     * every device whose type contains SWITCH, and its count is those that are connected. Example:
     * three such devices with two connected show 2/3 and 67.
     */
    private void updateConnectedSwitchChart() {
        float switchesGoingOn = 0;
        float totalSwitches = 0;

        for (Device device : gateway.getDeviceStorage().getDevices()) {
            if (!device.getDeviceType().contains("SWITCH")) {
                continue;
            }
            totalSwitches = totalSwitches + 1;
            if (device.isConnectionState()) {
                switchesGoingOn = switchesGoingOn + 1;
            }
        }

        float totalSwitchesValue = 0;
        if (totalSwitches > 0) {
            totalSwitchesValue = Math.round(100f * switchesGoingOn / totalSwitches);
        }
        String infoText = "" + (int) switchesGoingOn + "/" + (int) totalSwitches;

        if (infoText.equalsIgnoreCase(lastConnectedText)) {
            return;
        }
        lastConnectedText = infoText;

        final float chartValue = totalSwitchesValue;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedChart = cardLayout.findViewById(R.id.fitChart3);
                connectedLabel = cardLayout.findViewById(R.id.textView23);

                connectedChart.setMinValue(0f);
                connectedChart.setMaxValue(100f);
                connectedChart.setValue(chartValue);
                connectedLabel.setText(infoText);
            }
        });
    }
}
