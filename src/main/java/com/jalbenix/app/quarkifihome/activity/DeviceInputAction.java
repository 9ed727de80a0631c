/*
 * Builds the switch panel for one room and keeps it in step with the device store. onCreate reads
 * the room from the "location" extra, registers a store listener and wires the voice button. The
 * first onResume binds the DeviceGateway service, and its connection callback runs inflate();
 * later resumes call inflate() directly. inflate() adds one header card per matching device, with
 * prepareSnapshot() filling its state icons, plus hidden switch or dimmer cards that toggleCards()
 * shows or hides. The views are indexed in maps keyed by device id or by "deviceId.key", which the
 * store listener reads to redraw icons and switches when state changes.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.ui.controller.roomlight.RoomLightsManager;
import com.jalbenix.app.quarkifihome.ui.controller.scene.SceneLauncher;
import com.jalbenix.app.quarkifihome.ui.controller.scene.SwitchLauncher;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceConstruct;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceManager;
import com.jalbenix.app.quarkifihome.ui.controller.voice.VoiceRecognizerInterface;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.SwitchState;
import com.jalbenix.app.quarkifihome.ui.view.roomlight.SwitchView;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.RefreshHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows manual device operations like light switch, socket on/off, etc for a given room.  These actions are executed via GUI like switch view, button click etc.
 */
public class DeviceInputAction extends AppCompatActivity implements VoiceRecognizerInterface {

    /**
     * Non-null from the first onResume until onDestroy; onResume uses it to decide between binding
     * the service and rebuilding the panel.
     */
    private ServiceConnection gatewayConnection;
    /**
     * Set only in GatewayConnection.onServiceConnected; every SwitchView built by inflate() gets
     * this reference, and the voice triggers use it.
     */
    private DeviceGateway deviceGateway;

    /*
     * Switch cards of each device.  They are hidden or shown together, and the
     * store listener reads them to update the switches.
     */
    private HashMap<String, List<CardView>> cardsByDevice = new HashMap<>();
    /**
     * Header-card status dot per device id, filled by inflate() and repainted by deviceConnected
     * and deviceDisconnected.
     */
    private HashMap<String, ImageView> statusIconsByDevice = new HashMap<>();
    /**
     * Keys look like "<deviceId>.switch_1"; filled by prepareSnapshot() only for keys that map to
     * an icon still present in the header.
     */
    private HashMap<String, ImageView> stateIconsByKey = new HashMap<>();  // device and key
    /**
     * Same key format as stateIconsByKey; deviceStateChanged rebuilds the key from a card's tag to
     * find its view here.
     */
    private HashMap<String, SwitchView> switchViewsByKey = new HashMap<>();  // device and key
    /**
     * Per device id, true means its switch cards are hidden and false means they are shown; unlike
     * the other maps, inflate() does not clear it.
     */
    private HashMap<String, Boolean> lockStateByDevice = new HashMap<>();

    /**
     * Compared with Device.getDeviceLocation() in inflate(); a null extra makes that comparison
     * throw, and the catch in inflate() then leaves the panel empty.
     */
    private String roomLocation;

    /**
     * The same instance is added in onCreate and removed in onDestroy, so removal finds the
     * listener that was registered.
     */
    private DeviceStoreListener storeListener = new StoreListener();
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread.
     */
    private Handler uiHandler;

    /**
     * Handles only request code 1: success lets RoomLightsManager finish the pending lock
     * operation, and any other result only shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                RoomLightsManager.getInstance().finishOngoingLockOperation();
            }
            else {
                Toast.makeText(this, "Authentication failed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Calls finish() after the default back handling so the activity is always closed, even when
     * the default handling only pops a fragment.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Unregisters the listener first so no store callback reaches views that are being torn down,
     * then unbinds once and clears the connection so it is not unbound twice.
     */
    @Override
    protected void onDestroy() {
        DeviceStore.getInstance().removeListener(storeListener);
        if (gatewayConnection != null) {
            getApplicationContext().unbindService(gatewayConnection);
            gatewayConnection = null;
        }
        super.onDestroy();
    }

    /**
     * Only prepares listeners and the handler; cards are not built here because they need the
     * gateway that onResume binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_action);
        roomLocation = getIntent().getStringExtra("location");
        DeviceStore.getInstance().addListener(storeListener);
        JSONObject newState = new JSONObject();

        /*
         * Opens the voice recognizer dialog unless one is already shown.
         */
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        // The tag check keeps a second tap from opening another recognizer dialog, and
        // isFinishing() keeps it from being shown during teardown.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentManager fm = getSupportFragmentManager();
                if (fm != null) {
                    if(fm.findFragmentByTag("dialogVoiceRecognizer") == null) {
                        if(!isFinishing()) {
                            // The activity is passed as both constructor arguments; spokenText()
                            // below implements VoiceRecognizerInterface.
                            final CustomVoice voiceAnnouncer = new CustomVoice(DeviceInputAction.this, DeviceInputAction.this);
                            voiceAnnouncer.show(fm, "dialogVoiceRecognizer");
                        }
                    }
                }
            }
        });

        // A no-argument Handler binds to the current thread's Looper, which is the main thread in
        // onCreate.
        Handler handler = new Handler();
        uiHandler = handler;
    }

    /**
     * Rebuilds the whole panel from stored devices: header cards, hidden switch cards and the
     * lookup maps. It runs after each gateway connection and on later resumes. Any exception, such
     * as bad JSON or a non-numeric state value, is logged and stops the build, leaving the cards
     * made so far.
     */
    private void inflate() {
        try
        {
            LinearLayout childContainer = (LinearLayout) findViewById(R.id.swxholder);
            // Clearing old views and maps first means a repeat call does not duplicate cards or
            // leave stale entries that the store listener would update.
            childContainer.removeAllViews();
            LinearLayout v = null;
            FrameLayout card = null;
            cardsByDevice.clear();
            statusIconsByDevice.clear();
            stateIconsByKey.clear();
            switchViewsByKey.clear();
            List<Device> devices = StorageHandler.getInstance().getDeviceStorage().getDevices();
            List<Device> matchingDevices = new ArrayList<>();
            // Keeps devices whose type contains "SWITCH" and whose location equals this room, in
            // storage order.
            for (Device device : devices) {
                if (device.getDeviceType().contains("SWITCH") && roomLocation.equals(device.getDeviceLocation())) {
                    matchingDevices.add(device);
                }

            }

            // index of the next child of the container, counted over all devices
            int i = 0;
            String key = null;
            for (final Device device : matchingDevices) {
                JSONObject deviceInfo = new JSONObject(device.getDeviceInfo());
                JSONObject deviceState = new JSONObject(device.getDeviceState());
                SwitchState switchState = null;
                Iterator<String> keys = deviceInfo.keys();
                LayoutInflater inflater = getLayoutInflater();
                // The header layout depends on the type: any type containing "SWITCHD" gets the
                // dimmer layout, exactly "SWITCHYL" gets the lock layout, and every other type
                // gets the default layout.
                if (device.getDeviceType().contains("SWITCHD"))
                {
                    v = (LinearLayout) inflater.inflate(R.layout.room_lighting_panel_snapshot_dimmer, childContainer);
                }
                else if (device.getDeviceType().equals("SWITCHYL"))
                {
                    v = (LinearLayout) inflater.inflate(R.layout.room_lighting_panel_snapshot_switchyl, childContainer);
                }
                else
                {
                    v = (LinearLayout) inflater.inflate(R.layout.room_lighting_panel_snapshot_test, childContainer);
                }

                // With a non-null root, LayoutInflater.inflate attaches the new view to
                // childContainer and returns childContainer itself, so the new card must be
                // fetched by position. That is why i has to go up by exactly one per inflate call.
                card = (CardView) v.getChildAt(i);
                i += 1;
                // Header cards are read by child position: 0 is the icon row, 1 the name label, 2
                // the connection dot and 3 the expand button. The layouts must keep this order.
                LinearLayout imageContainer = (LinearLayout)card.getChildAt(0);
                prepareSnapshot(device, imageContainer);
                TextView deviceLabel = (TextView) card.getChildAt(1);
                deviceLabel.setText(device.getName());
                final ImageView statusIcon = (ImageView) card.getChildAt(2);
                if (device.isConnectionState()) {
                    statusIcon.setImageResource(android.R.drawable.presence_online);
                }
                else {
                    statusIcon.setImageResource(android.R.drawable.presence_busy);
                }
                statusIconsByDevice.put(device.getDeviceId(), statusIcon);
                final ImageButton addCardButton = (ImageButton) card.getChildAt(3);
                // The button and the whole card both toggle the same device; the card handler
                // fetches the button at child 3 so it can swap its image.
                addCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleCards(device, (ImageButton) view);
                    }
                });
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CardView selectedCard = (CardView)v;
                        ImageButton displayButton = (ImageButton)selectedCard.getChildAt(3);
                        toggleCards(device, displayButton);
                    }
                });

                // Cards are made per key of the device info, not of the state, so a key present
                // only in the state gets no card.
                while (keys.hasNext()) {
                    key = keys.next();
                    CardView inflatedLayout = null;
                    SwitchView dv = null;

                    // A key containing "switch_1" on an exact SWITCHYL device gets the lock card;
                    // every other key containing "switch", including SWITCHYL's "switch_2", falls
                    // to the generic switch card below.
                    if (key.contains("switch_1") && device.getDeviceType().equals("SWITCHYL")) {
                        v = (LinearLayout) getLayoutInflater().inflate(R.layout.room_lighting_panel_switchyl_snapshot, childContainer);
                        int intialState = 0;
                        // A missing or null state value starts at 0; a non-null value must parse
                        // as an integer, otherwise the exception ends inflate().
                        if (!deviceState.isNull(key))
                        {
                            intialState = Integer.parseInt(deviceState.getString(key));
                        }
                        // Arguments are device id, the info value for the key, the key, the raw
                        // state string (or "0" when absent), the parsed value and the card type.
                        switchState = new SwitchState(device.getDeviceId(), deviceInfo.getString(key), key, !deviceState.isNull(key)?deviceState.getString(key):"0", intialState, SwitchState.SwitchType.SWITCH);
                        inflatedLayout = (CardView) v.getChildAt(i);
                        i += 1;
                        // Sets the lock error flag from the device's "switch_2" state, true only
                        // for the string "1"; the flag stays as it was if that state is absent or
                        // null.
                        if (!deviceState.isNull("switch_2"))
                        {
                            if (deviceState.getString("switch_2").equals("1"))
                            {
                                RoomLightsManager.getInstance().setLockErrorMapData(device.getDeviceId(),true);
                            }
                            else
                            {
                                RoomLightsManager.getInstance().setLockErrorMapData(device.getDeviceId(), false);
                            }
                        }
                        dv = new SwitchView(switchState, inflatedLayout);
                        dv.setActivity(this);
                        dv.setDevGw(deviceGateway);
                        // Stored as "<deviceId>.<key>" so deviceStateChanged can find this view
                        // from the card tag.
                        switchViewsByKey.put(device.getDeviceId() + "." + key, dv);

                    }
                    else if (key.contains("switch")) {
                        v = (LinearLayout) getLayoutInflater().inflate(R.layout.room_lighting_panel_switch_snapshot, childContainer);
                        int intialState = 0;
                        if (!deviceState.isNull(key))
                        {
                            intialState = Integer.parseInt(deviceState.getString(key));
                        }
                        switchState = new SwitchState(device.getDeviceId(), deviceInfo.getString(key), key, !deviceState.isNull(key)?deviceState.getString(key):"0", intialState, SwitchState.SwitchType.SWITCH);
                        inflatedLayout = (CardView) v.getChildAt(i);
                        dv = new SwitchView(switchState, inflatedLayout);
                        dv.setActivity(this);
                        dv.setDevGw(deviceGateway);
                        switchViewsByKey.put(device.getDeviceId() + "." + key, dv);
                        i++;
                    }


                    // This is a separate if, not an else: a key containing both "switch" and
                    // "dimmer" would inflate two cards, and only the dimmer one is kept in
                    // inflatedLayout.
                    if (key.contains("dimmer")) {
                        v = (LinearLayout) getLayoutInflater().inflate(R.layout.room_lighting_panel_dimmer_snapshot, childContainer);
                        int intialState = 0;
                        if (!deviceState.isNull(key))
                        {
                            intialState = Integer.parseInt(deviceState.getString(key));
                        }
                        switchState = new SwitchState(device.getDeviceId(), deviceInfo.getString(key), key, !deviceState.isNull(key)?deviceState.getString(key):"0", intialState, SwitchState.SwitchType.DIMMER);
                        inflatedLayout = (CardView) v.getChildAt(i);


                        dv = new SwitchView(switchState, inflatedLayout);
                        dv.setActivity(this);
                        dv.setDevGw(deviceGateway);
                        switchViewsByKey.put(device.getDeviceId() + "." + key, dv);
                        i++;
                    }

                    // Keys with neither "switch" nor "dimmer" inflate nothing, so i stays in step
                    // with the container's children.
                    if (inflatedLayout == null) {
                        continue;
                    }
                    // Cards start hidden, matching the true stored below for the device in
                    // lockStateByDevice.
                    inflatedLayout.setVisibility(View.GONE);
                    inflatedLayout.setTag(key); // This is to aid in array display toggling from switches to icons

                    // Collects the device's cards in key order, so toggleCards and
                    // deviceStateChanged walk them in that order.
                    List<CardView> cardLayouts = cardsByDevice.get(device.getDeviceId());
                    if (cardLayouts == null) {
                        cardLayouts = new ArrayList<>();
                        if (inflatedLayout != null) {
                            cardLayouts.add(inflatedLayout);
                        }
                        cardsByDevice.put(device.getDeviceId(), cardLayouts);
                    }
                    else {
                        cardLayouts.add(inflatedLayout);
                    }
                    lockStateByDevice.put(device.getDeviceId(), true);
                }

            }



        }
        catch(Exception ex)
        {
            // One catch covers the whole build, so a failure on one device also skips every device
            // after it.
            Log.e("json error",ex.getMessage());

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu must contain the refreshdevice item that onOptionsItemSelected handles.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.scene_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Home closes the screen; refresh is posted so that RoomLightsManager.refreshDevices runs
        // after this menu callback returns. Every item reports true, as handled.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.refreshdevice) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RoomLightsManager.getInstance().refreshDevices(DeviceInputAction.this);
                }
            });
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RefreshHandler is refreshed on every resume, before the bind-or-rebuild choice.
        RefreshHandler.getInstance().refresh();
        // On the first resume the panel is built in onServiceConnected once deviceGateway is set;
        // on later resumes the binding already exists and the panel is rebuilt at once.
        if (gatewayConnection == null) {
            gatewayConnection = new GatewayConnection();

            Intent bindIntent = new Intent(this, DeviceGateway.class);
            getApplicationContext().bindService(bindIntent, gatewayConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            inflate();
        }

    }

    @Override
    public void spokenText(List<String> voicedata) {

        // Receives candidate transcriptions and acts on at most one of them; the matching work is
        // handed to ActionExecutor and the trigger is posted back to uiHandler.
        final List<String> spokenTexts = voicedata;


        final Runnable listRunnable = new Runnable() {
            @Override
            public void run() {

                // Candidates are tried in list order. For ["lights on", "light son"], if the first
                // yields a successful construct, the second is never looked at.
                for(String data: spokenTexts)
                {
                    Log.e("now data", data);
                    final VoiceConstruct voiceConstruct = VoiceManager.getInstance().getVoiceConstruct(data);

                    // A null construct or one without success moves on to the next candidate.
                    if (voiceConstruct!=null && voiceConstruct.isSuccess()) {

                        Log.e("now vc data", voiceConstruct.getLanguage());

                        // Scene commands go to SceneLauncher by scene id; all others look up the
                        // device by id in the gateway's storage and go to SwitchLauncher with the
                        // switch id and value.
                        if (voiceConstruct.isScene()) {
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("triggering now", voiceConstruct.getSceneId());
                                    SceneLauncher sl = new SceneLauncher(DeviceInputAction.this, deviceGateway);
                                    sl.triggerScene(voiceConstruct.getSceneId());
                                }
                            };

                            uiHandler.post(runnable);
                        }
                        else {
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("triggering now", voiceConstruct.getSwitchId());
                                    Device device = deviceGateway.getDeviceStorage().getDevice(voiceConstruct.getDeviceId());
                                    SwitchLauncher sl = new SwitchLauncher(DeviceInputAction.this, deviceGateway);
                                    sl.triggerSwitch(voiceConstruct.getSwitchId(), device, voiceConstruct.getValue());
                                }
                            };

                            uiHandler.post(runnable);
                        }
                        // Stops after the first successful construct so one utterance triggers one
                        // action.
                        break;
                    }
                }
            }
        };

        ActionExecutor.execute(listRunnable);

    }

    /**
     * Only connection and state changes affect this screen; the other callbacks are left empty.
     */
    private class StoreListener implements DeviceStoreListener {
        @Override
        public void fireDeviceReady(Device device) {
            // Not relevant for snapshot
        }

        @Override
        public void deviceAdded(Device device) {

        }

        @Override
        public void deviceDeleted(Device device) {

        }

        @Override
        public void deviceConnected(Device device) {

            // Devices not shown on this screen have no entry and are ignored; the icon change runs
            // via runOnUiThread so the view is touched only on the UI thread.
            if (statusIconsByDevice.get(device.getDeviceId()) != null) {
                final ImageView statusIcon = statusIconsByDevice.get(device.getDeviceId());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusIcon.setImageResource(android.R.drawable.presence_online);
                    }
                });
            }

        }

        @Override
        public void deviceDisconnected(Device device) {
            // Mirrors deviceConnected, switching the dot to the busy image.
            if (statusIconsByDevice.get(device.getDeviceId()) != null) {
                final ImageView statusIcon = statusIconsByDevice.get(device.getDeviceId());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusIcon.setImageResource(android.R.drawable.presence_busy);
                    }
                });
            }

        }

        /**
         * Redraws one device's switch cards and header icons from the new state JSON. The parsing
         * happens in the callback, and all view changes are posted with runOnUiThread. A key
         * missing from the device info or a non-numeric value throws, which is logged and skips
         * that device's remaining cards.
         */
        @Override
        public void deviceStateChanged(final Device device, String oldStateJson, String newStateJson) {
            try
            {
                final JSONObject newState = new JSONObject(newStateJson);
                JSONObject deviceInfo = new JSONObject(device.getDeviceInfo());
                // Only devices that got switch cards in inflate() are redrawn; others have no
                // entry here.
                if (cardsByDevice.get(device.getDeviceId()) != null) {
                    List<CardView> switchCards = cardsByDevice.get(device.getDeviceId());
                    for (CardView card : switchCards) {
                        // The tag set in inflate() gives back the key, and a key containing
                        // "dimmer" marks the card as a dimmer.
                        final String key = (String) card.getTag();
                        SwitchState.SwitchType switchType = SwitchState.SwitchType.SWITCH;
                        if(key.contains("dimmer"))
                        {
                            switchType = SwitchState.SwitchType.DIMMER;
                        }

                        final SwitchView switchView = switchViewsByKey.get(device.getDeviceId()+"."+key);
                        if (switchView != null) {
                            // As in inflate(), a missing or null value becomes 0; value is copied
                            // into a final local so the runnable can read it.
                            int intialState = 0;
                            if(!newState.isNull(key)) {
                                intialState = Integer.parseInt(newState.getString(key));
                            }
                            final SwitchState switchState = new SwitchState(device.getDeviceId(), deviceInfo.getString(key), key, !newState.isNull(key)?newState.getString(key):"0", intialState, switchType);
                            final int value = intialState;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    switchView.updateSwitchView(switchState);
                                    // Header icons exist only for keys that prepareSnapshot()
                                    // registered, so other keys update just the card.
                                    if (stateIconsByKey.get(device.getDeviceId()+"."+key) != null) {
                                        try
                                        {
                                            ImageView stateIcon = stateIconsByKey.get(device.getDeviceId()+"."+key);
                                            // For SWITCHYL the closed lock shows only when the key
                                            // is "switch_1" and its value is 0; any other key or
                                            // value gets the open lock.
                                            if(device.getDeviceType().equals("SWITCHYL"))
                                            {
                                                if(key.equals("switch_1") && value == 0){
                                                    stateIcon.setImageResource(R.drawable.ic_lock_outline_green_600_36dp);
                                                }else {
                                                    stateIcon.setImageResource(R.drawable.ic_lock_open_orange_700_36dp);
                                                }
                                                // This runs after the image set above. For key
                                                // "switch_2" with value 0, the icon first gets the
                                                // open-lock image, then the "switch_2" check makes
                                                // the same view invisible.
                                                if(!newState.isNull("switch_2")) {
                                                    ImageView stateIcon2 = stateIconsByKey.get(device.getDeviceId() + "." + "switch_2");
                                                    if(newState.getString("switch_2").equals("1"))
                                                    {
                                                        RoomLightsManager.getInstance().setLockErrorMapData(device.getDeviceId(),true);
                                                        if (stateIcon2 != null) {
                                                            stateIcon2.setImageResource(R.drawable.ic_error_outline_red_600_36dp);
                                                            stateIcon2.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                    else {

                                                        RoomLightsManager.getInstance().setLockErrorMapData(device.getDeviceId(), false);
                                                        if (stateIcon2 != null) {
                                                            stateIcon2.setVisibility(View.INVISIBLE);
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {

                                                // This branch runs only for types other than
                                                // SWITCHYL, so 0 shows the off image and any other
                                                // value ends on the on image. Dimmer keys of SWITCHD
                                                // therefore get these on/off images rather than the
                                                // level images prepareSnapshot() chose.
                                                if(value == 0)
                                                {
                                                    stateIcon.setImageResource(R.drawable.sw_sum_off);
                                                }
                                                else {
                                                    if (value == 1 && device.getDeviceType().equals("SWITCHYL")) {
                                                        if (!newState.isNull("switch_2")) {
                                                            if (newState.getString("switch_2").equals("1")) {
                                                                RoomLightsManager.getInstance().setLockErrorMapData(device.getDeviceId(), true);
                                                            } else {

                                                                RoomLightsManager.getInstance().setLockErrorMapData(device.getDeviceId(), false);
                                                            }
                                                        }
                                                    } else {
                                                        stateIcon.setImageResource(R.drawable.sw_sum_on);
                                                    }
                                                }
                                            }


                                        }
                                        catch (JSONException ex)
                                        {
                                            // Only reading "switch_2" from the state can throw
                                            // here; the error is logged and that card's icon stays
                                            // partly updated.
                                            Log.e("JSONError", ex.getMessage());
                                        }



                                    }

                                }
                            });
                        }

                    }
                }

            }
            catch(JSONException ex)
            {
                // Bad state or info JSON stops the redraw for this callback only.
                Log.e("JSONError", ex.getMessage());
            }
        }

        @Override
        public void deviceDetailsChanged(Device device) {

        }
    }

    /**
     * Receives the gateway from DeviceGateway's binder and starts the first panel build.
     */
    private class GatewayConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DeviceGateway.MyBinder binder = (DeviceGateway.MyBinder) service;
            deviceGateway = binder.getService();

            // Built here so every SwitchView receives a non-null gateway.
            inflate();
        }

        /**
         * Does nothing: deviceGateway and gatewayConnection keep their values.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    /**
     * Trims the header's icon row to suit the device type, then maps each state key to an icon
     * position and sets its image. Positions past the end make getChildAt return null, and those
     * keys are skipped. Exceptions are logged and leave the icons as far as they got.
     */
    private void prepareSnapshot(Device device, LinearLayout imageContainer)
    {

        try
        {
            JSONObject deviceState = new JSONObject(device.getDeviceState());
            Iterator<String> keys = deviceState.keys();
            String key = null;
            ImageView stateIcon = null;

            // SWITCH1, SWITCHMP and SWITCHD keep only icon 0; "SWITCH10" is excluded because it
            // also contains "SWITCH1".
            if ((device.getDeviceType().contains("SWITCH1") || device.getDeviceType().contains("SWITCHMP") || device.getDeviceType().contains("SWITCHD"))
                    && !device.getDeviceType().contains("SWITCH10")) {
                // Icons are collected first and removed afterwards, so removing one does not shift
                // the positions still to be read.
                List<ImageView> removals = new ArrayList<>();
                for (int i = 1; i < 8; i++) {
                    stateIcon = (ImageView) imageContainer.getChildAt(i);
                    if (stateIcon != null) {
                        removals.add(stateIcon);
                    }
                }
                for (View v : removals) {
                    ((LinearLayout)v.getParent()).removeView(v);
                }
            }

            // Two-channel and curtain types keep icons 0 and 1.
            if (device.getDeviceType().contains("SWITCH2") || device.getDeviceType().contains("SWITCHCT") || device.getDeviceType().contains("SWITCHCURTAIN")) {
                List<ImageView> removals = new ArrayList<>();
                for (int i = 2; i < 8; i++) {
                    stateIcon = (ImageView) imageContainer.getChildAt(i);
                    if (stateIcon != null) {
                        removals.add(stateIcon);
                    }
                }
                for (View v : removals) {
                    ((LinearLayout)v.getParent()).removeView(v);
                }
            }

            // SWITCH5 and SWITCH6 keep icons 0 to 4; the blocks are independent ifs, so a type
            // matching several of them gets every trim that applies.
            if (device.getDeviceType().contains("SWITCH6") || device.getDeviceType().contains("SWITCH5")) {
                List<ImageView> removals = new ArrayList<>();
                for (int i = 5; i < 8; i++) {
                    stateIcon = (ImageView) imageContainer.getChildAt(i);
                    if (stateIcon != null) {
                        removals.add(stateIcon);
                    }
                }
                for (View v : removals) {
                    ((LinearLayout)v.getParent()).removeView(v);
                }
            }

            // SWITCH4 keeps icons 0 to 3.
            if (device.getDeviceType().contains("SWITCH4")) {
                List<ImageView> removals = new ArrayList<>();
                for (int i = 4; i < 8; i++) {
                    stateIcon = (ImageView) imageContainer.getChildAt(i);
                    if (stateIcon != null) {
                        removals.add(stateIcon);
                    }
                }
                for (View v : removals) {
                    ((LinearLayout)v.getParent()).removeView(v);
                }
            }

            // A fresh iterator, so the mapping loop sees every state key.
            keys = deviceState.keys();

            // lock panels keep only the lock and error icons
            if (!device.getDeviceType().contains("SWITCH5") && !device.getDeviceType().contains("SWITCH4")
                    && !device.getDeviceType().contains("SWITCH7") && !device.getDeviceType().contains("SWITCHD")
                    && device.getDeviceType().contains("SWITCHYL")) {
                for (int i = 2; i < 8; i++) {
                    View extraIcon = (ImageView) imageContainer.getChildAt(i);
                    if (extraIcon != null) {
                        ((LinearLayout) extraIcon.getParent()).removeView(extraIcon);
                    }
                }
            }

            while (keys.hasNext()) {
                key = keys.next();
                // SWITCH5 and SWITCH4 map "switch_1" to "switch_5" onto icons 0 to 4; on SWITCH4,
                // "switch_5" hits the removed slot 4, gets null and is skipped.
                if (device.getDeviceType().contains("SWITCH5") || device.getDeviceType().contains("SWITCH4")) {
                    switch (key) {
                        case "switch_1":
                            stateIcon = (ImageView) imageContainer.getChildAt(0);
                            break;
                        case "switch_2":
                            stateIcon = (ImageView) imageContainer.getChildAt(1);
                            break;
                        case "switch_3":
                            stateIcon = (ImageView) imageContainer.getChildAt(2);
                            break;
                        case "switch_4":
                            stateIcon = (ImageView) imageContainer.getChildAt(3);
                            break;
                        case "switch_5":
                            stateIcon = (ImageView) imageContainer.getChildAt(4);
                            break;
                        default:
                            stateIcon = null;
                            break;
                    }
                    if (stateIcon == null) {
                        continue;
                    }
                    stateIconsByKey.put(device.getDeviceId() + "." + key, stateIcon);
                    // String.valueOf makes a numeric 0 and the string "0" both count as off; every
                    // other value, including null, shows on.
                    if (String.valueOf(deviceState.get(key)).equals("0")) {
                        stateIcon.setImageResource(R.drawable.sw_sum_off);
                    } else {
                        stateIcon.setImageResource(R.drawable.sw_sum_on);
                    }
                }  else if (device.getDeviceType().contains("SWITCH7")) {
                    // On SWITCH7, "switch_7" comes before "switch_5" in the row (icon 4), and
                    // "dimmer_1" takes the last slot (icon 7).
                    switch (key) {
                        case "switch_1":
                            stateIcon = (ImageView) imageContainer.getChildAt(0);
                            break;
                        case "switch_2":
                            stateIcon = (ImageView) imageContainer.getChildAt(1);
                            break;
                        case "switch_3":
                            stateIcon = (ImageView) imageContainer.getChildAt(2);
                            break;
                        case "switch_4":
                            stateIcon = (ImageView) imageContainer.getChildAt(3);
                            break;
                        case "switch_7":
                            stateIcon = (ImageView) imageContainer.getChildAt(4);
                            break;
                        case "switch_5":
                            stateIcon = (ImageView) imageContainer.getChildAt(5);
                            break;
                        case "switch_6":
                            stateIcon = (ImageView) imageContainer.getChildAt(6);
                            break;
                        case "dimmer_1":
                            stateIcon = (ImageView) imageContainer.getChildAt(7);
                            break;
                        default:
                            stateIcon = null;
                            break;
                    }
                    if (stateIcon == null) {
                        continue;
                    }
                    stateIconsByKey.put(device.getDeviceId() + "." + key, stateIcon);
                    if (String.valueOf(deviceState.get(key)).equals("0")) {
                        stateIcon.setImageResource(R.drawable.sw_sum_off);
                    } else {
                        stateIcon.setImageResource(R.drawable.sw_sum_on);
                    }
                }
                else if (device.getDeviceType().contains("SWITCHD")) {
                    // SWITCHD shows only "dimmer_1", in the single remaining icon, with a minimum
                    // size of 50 by 80.
                    switch (key) {
                        case "dimmer_1":
                            stateIcon = (ImageView) imageContainer.getChildAt(0);
                            break;
                        default:
                            stateIcon = null;
                            break;
                    }
                    if (stateIcon == null) {
                        continue;
                    }
                    stateIconsByKey.put(device.getDeviceId() + "." + key, stateIcon);
                    stateIcon.setMinimumHeight(50);
                    stateIcon.setMinimumWidth(80);
                    // Levels 0 and 1 both show the off image, and levels 2 to 6 step through the
                    // five level images; any other value leaves the layout's image unchanged.
                    if (String.valueOf(deviceState.get(key)).equals("0")) {
                        stateIcon.setImageResource(R.drawable.sw_dim_off);
                    }
                    else if (String.valueOf(deviceState.get(key)).equals("1")) {
                        stateIcon.setImageResource(R.drawable.sw_dim_off);
                    }
                    else if (String.valueOf(deviceState.get(key)).equals("2")) {
                        stateIcon.setImageResource(R.drawable.sw_dim_one);
                    }
                    else if (String.valueOf(deviceState.get(key)).equals("3")) {
                        stateIcon.setImageResource(R.drawable.sw_dim_two);
                    }
                    else if (String.valueOf(deviceState.get(key)).equals("4")) {
                        stateIcon.setImageResource(R.drawable.sw_dim_three);
                    }
                    else if (String.valueOf(deviceState.get(key)).equals("5")) {
                        stateIcon.setImageResource(R.drawable.sw_dim_four);
                    }
                    else if (String.valueOf(deviceState.get(key)).equals("6")) {
                        stateIcon.setImageResource(R.drawable.sw_dim_five);
                    }

                }
                else if (device.getDeviceType().contains("SWITCHYL")) {
                    // SWITCHYL uses icon 0 for the lock and icon 1 for the error marker.
                    switch (key) {
                        case "switch_1":
                            stateIcon = (ImageView) imageContainer.getChildAt(0);
                            break;
                        case "switch_2":
                            stateIcon = (ImageView) imageContainer.getChildAt(1);
                            break;

                        default:
                            stateIcon = null;
                            break;
                    }
                    if (stateIcon == null) {
                        continue;
                    }
                    stateIconsByKey.put(device.getDeviceId() + "." + key, stateIcon);
                    if (key.equals("switch_1"))
                    {
                        if (String.valueOf(deviceState.get(key)).equals("0")) {
                            stateIcon.setImageResource(R.drawable.ic_lock_outline_green_600_36dp);
                        } else {
                            stateIcon.setImageResource(R.drawable.ic_lock_open_orange_700_36dp);
                        }
                    }
                    else if (key.equals("switch_2")) {
                        // A zero error value hides the marker but keeps its place in the row; any
                        // other value shows the red error image.
                        if (String.valueOf(deviceState.get(key)).equals("0")) {
                            stateIcon.setVisibility(View.INVISIBLE);
                        } else {
                            stateIcon.setImageResource(R.drawable.ic_error_outline_red_600_36dp);
                        }
                    }
                } else {
                    // Default mapping for all other switch types; "dimmer_1" shares icon 4 with
                    // "switch_7" and "dimmer_2" shares icon 7 with "switch_8", so whichever key
                    // the state iterates later sets the shared icon and holds its map entry.
                    switch (key) {
                        case "switch_1":
                            stateIcon = (ImageView) imageContainer.getChildAt(0);
                            break;
                        case "switch_2":
                            stateIcon = (ImageView) imageContainer.getChildAt(1);
                            break;
                        case "switch_3":
                            stateIcon = (ImageView) imageContainer.getChildAt(2);
                            break;
                        case "switch_4":
                            stateIcon = (ImageView) imageContainer.getChildAt(3);
                            break;
                        case "switch_7":
                            stateIcon = (ImageView) imageContainer.getChildAt(4);
                            break;
                        case "switch_5":
                            stateIcon = (ImageView) imageContainer.getChildAt(5);
                            break;
                        case "switch_6":
                            stateIcon = (ImageView) imageContainer.getChildAt(6);
                            break;
                        case "switch_8":
                            stateIcon = (ImageView) imageContainer.getChildAt(7);
                            break;
                        case "dimmer_1":
                            stateIcon = (ImageView) imageContainer.getChildAt(4);
                            break;
                        case "dimmer_2":
                            stateIcon = (ImageView) imageContainer.getChildAt(7);
                            break;
                        default:
                            stateIcon = null;
                            break;
                    }
                    if (stateIcon == null) {
                        continue;
                    }
                    stateIconsByKey.put(device.getDeviceId() + "." + key, stateIcon);
                    if (String.valueOf(deviceState.get(key)).equals("0")) {
                        stateIcon.setImageResource(R.drawable.sw_sum_off);
                    } else {
                        stateIcon.setImageResource(R.drawable.sw_sum_on);
                    }
                }



            }
        }
        catch (Exception ex)
        {

            // Any failure is only logged; inflate() goes on building the rest of the card.
            Log.e("snapprep", "errro is snap prep"+ex.getMessage());

        }

    }

    /**
     * Shows or hides all switch cards of one device and swaps the header button between the minus
     * and plus images.
     */
    private void toggleCards(Device device, ImageButton imageButton) {
        Boolean cardsHidden = lockStateByDevice.get(device.getDeviceId());
        // A device with no stored state gets marked hidden and nothing else happens, so that first
        // tap changes nothing visible.
        if (cardsHidden == null) {
            lockStateByDevice.put(device.getDeviceId(), true);
            return;
        }
        // true means hidden, so this shows the cards; the state flips only when the device has
        // cards, so a device without cards stays marked hidden.
        if (cardsHidden) {
            // They are hidden, show them
            List<CardView> cards = cardsByDevice.get(device.getDeviceId());
            if (cards != null) {
                for (CardView card : cards) {
                    card.setVisibility(View.VISIBLE);
                    imageButton.setImageResource(R.drawable.ic_remove_orange_500_24dp);
                }
                lockStateByDevice.put(device.getDeviceId(), false);
            }
        }
        else {
            // They are shown, hide them
            List<CardView> cards = cardsByDevice.get(device.getDeviceId());
            if (cards != null) {
                for (CardView card : cards) {
                    card.setVisibility(View.GONE);
                    imageButton.setImageResource(R.drawable.ic_add_orange_500_24dp);
                }
                // Marks the cards hidden again so the next tap shows them.
                lockStateByDevice.put(device.getDeviceId(), true);
            }
        }
    }

}
