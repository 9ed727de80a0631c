/*
 * Shows one card per room for devices whose type contains SWITCH. Each card holds an image, the
 * room name, a progress bar and an on/total count of the devices' state keys. Rooms are built from
 * StorageHandler's device storage once the DeviceGateway service binds, and again on every later
 * resume. DeviceStore state-change events then update the cached device lists and redraw only the
 * affected card on the UI thread. A floating button opens a voice dialog, and recognized texts
 * come back through spokenText, which fires a scene or a switch through the bound gateway.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.animation.ObjectAnimator;
import android.content.ComponentName;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.google.android.flexbox.FlexboxLayout;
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
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.RefreshHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class PowerNavigator extends AppCompatActivity implements VoiceRecognizerInterface {
    /**
     * Created in the constructor so that the same instance is added in onCreate and removed in
     * onDestroy.
     */
    private DeviceStoreListener deviceStoreListener;
    /**
     * SWITCH devices grouped by location; rebuilt by refreshRooms and updated in place by
     * StateListener.
     */
    private ConcurrentHashMap<String, List<Device>> deviceListsByLocation;
    /**
     * Card view per location, stored alongside the device lists; StateListener redraws a room only
     * when its card is here.
     */
    private ConcurrentHashMap<String, CardView> roomCards;
    /**
     * Null until GatewayConnection receives the binder; the voice-triggered launchers read it.
     */
    private DeviceGateway deviceGateway;
    /**
     * Null means not bound yet: onResume binds when it is null and otherwise only refreshes rooms,
     * and onDestroy unbinds and resets it.
     */
    private ServiceConnection serviceConnection;
    /**
     * Handler created in onCreate, so it posts to the main thread; spokenText posts launcher work
     * to it from the background executor.
     */
    private Handler handler;

    public PowerNavigator() {
        this.deviceStoreListener = new StateListener();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fragment_home_powercard_room);
        // The maps must exist before the listener is registered, because a state event reads them
        // straight away.
        this.deviceListsByLocation = new ConcurrentHashMap();
        this.roomCards = new ConcurrentHashMap();
        DeviceStore.getInstance().addListener(this.deviceStoreListener);
        this.handler = new Handler();
        FloatingActionButton floatingActionButton = this.findViewById(R.id.floatingActionButton);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentManager fm = PowerNavigator.this.getSupportFragmentManager();
                // Skips opening when a dialog with this tag is already shown or the activity is
                // finishing, so repeated taps do not stack dialogs.
                if (fm != null && fm.findFragmentByTag("dialogVoiceRecognizer") == null && !PowerNavigator.this.isFinishing()) {
                    CustomVoice dialogVoiceRecognizer = new CustomVoice(PowerNavigator.this, PowerNavigator.this);
                    dialogVoiceRecognizer.show(fm, "dialogVoiceRecognizer");
                }

            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.scene_actions, menu);
        return true;
    }

    /**
     * Returns true for every item, including ids not handled below.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow closes the activity.
            case android.R.id.home:
                this.finish();
                break;
            case R.id.refreshdevice:
                // Posting to a Handler created on the UI thread defers the refresh until after
                // this menu callback returns.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        RoomLightsManager.getInstance().refreshDevices(PowerNavigator.this);
                    }
                });
        }

        return true;
    }

    protected void onResume() {
        super.onResume();
        RefreshHandler.getInstance().refresh();
        // The first resume binds the gateway, and rooms are drawn in onServiceConnected; later
        // resumes redraw directly.
        if (this.serviceConnection == null) {
            this.serviceConnection = new GatewayConnection();
            Intent bindIntent = new Intent(this, DeviceGateway.class);
            // Binding and the unbind in onDestroy both use the application context, so they refer
            // to the same binding; flag 1 is the value of Context.BIND_AUTO_CREATE.
            this.getApplicationContext().bindService(bindIntent, this.serviceConnection, 1);
        } else {
            this.refreshRooms();
        }

    }

    protected void onDestroy() {
        // Removing the listener first stops state events from redrawing cards while the activity
        // is torn down.
        DeviceStore.getInstance().removeListener(this.deviceStoreListener);
        if (this.serviceConnection != null) {
            this.getApplicationContext().unbindService(this.serviceConnection);
            this.serviceConnection = null;
        }
        super.onDestroy();
    }

    public void spokenText(final List<String> texts) {
        // VoiceManager lookups run on the ActionExecutor, off the UI thread, and the launches are
        // posted back to the main handler.
        ActionExecutor.execute(new Runnable() {
            public void run() {
                Iterator<String> textIterator = texts.iterator();

                // Stops at the first text whose construct is non-null and successful, so later
                // texts are ignored; if no text matches, nothing happens.
                while (textIterator.hasNext()) {
                    String txt = textIterator.next();
                    Log.e("now data", txt);
                    final VoiceConstruct voiceConstruct = VoiceManager.getInstance().getVoiceConstruct(txt);
                    if (voiceConstruct != null && voiceConstruct.isSuccess()) {
                        Log.e("now vc data", voiceConstruct.getLanguage());
                        // A scene construct triggers by scene id; otherwise the construct supplies
                        // a device id, a switch id and a value.
                        if (voiceConstruct.isScene()) {
                            PowerNavigator.this.handler.post(new Runnable() {
                                public void run() {
                                    Log.e("triggering now", voiceConstruct.getSceneId());
                                    SceneLauncher sceneLauncher = new SceneLauncher(PowerNavigator.this, PowerNavigator.this.deviceGateway);
                                    sceneLauncher.triggerScene(voiceConstruct.getSceneId());
                                }
                            });
                        } else {
                            PowerNavigator.this.handler.post(new Runnable() {
                                public void run() {
                                    Log.e("triggering now", voiceConstruct.getSwitchId());
                                    // The target device is looked up through the bound gateway's
                                    // storage, by the construct's device id.
                                    Device dev = PowerNavigator.this.deviceGateway.getDeviceStorage().getDevice(voiceConstruct.getDeviceId());
                                    SwitchLauncher launcher = new SwitchLauncher(PowerNavigator.this, PowerNavigator.this.deviceGateway);
                                    launcher.triggerSwitch(voiceConstruct.getSwitchId(), dev, voiceConstruct.getValue());
                                }
                            });
                        }

                        return;
                    }
                }

            }
        });
    }

    /**
     * Counts the keys in the info JSON of every device cached for this location. A key counts as
     * on when the state JSON has a value for it that is not "0". validStates ends as the on count,
     * and invalidStates as the total key count.
     */
    private void refreshRoomStats(String location, CardView roomCard) {
        int invalidStates = 0;
        int validStates = 0;
        // Callers pass a location that has a card, and cards are only stored for locations that
        // are keys of this map.
        List<Device> devs = (List) this.deviceListsByLocation.get(location);
        Iterator deviceIterator = devs.iterator();

        while (deviceIterator.hasNext()) {
            Device device = (Device) deviceIterator.next();

            try {
                JSONObject deviceInfo = new JSONObject(device.getDeviceInfo());
                JSONObject deviceState = new JSONObject(device.getDeviceState());
                Iterator devStatekeys = deviceInfo.keys();

                while (devStatekeys.hasNext()) {
                    String key = (String) devStatekeys.next();
                    // A key that is missing from the state or set to null counts as off. Numbers
                    // are compared by their string form, so an integer 0 is off and 1 is on.
                    if (!deviceState.isNull(key) && !deviceState.getString(key).equals("0")) {
                        ++validStates;
                    }

                    // Incremented for every key whatever its value, so this ends as the total.
                    ++invalidStates;
                }
            } catch (Exception e) {
                Log.e("Error in room", e.getMessage());
            }
        }

        // With no keys at all, the bar keeps its current progress and only the text changes, to
        // "0/0".
        if (invalidStates > 0) {
            // The division is done in integers before the cast: 2 on of 3 keys gives 200 / 3 = 66.
            double percentOn = (double) (validStates * 100 / invalidStates);
            ProgressBar progressBar = (ProgressBar) roomCard.getChildAt(2);
            // Animates from the bar's current value to the new percentage over 1.3 seconds.
            ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", new int[]{progressBar.getProgress(), (int) percentOn});
            animator.setDuration(1300L);
            animator.start();
        }

        TextView roomStates = (TextView) roomCard.getChildAt(3);
        // Shown as on/total, e.g. "2/3".
        roomStates.setText(validStates + "/" + invalidStates);
    }

    private void refreshRooms() {
        // Both maps are rebuilt from scratch, so a location with no SWITCH devices left loses its
        // card.
        this.deviceListsByLocation.clear();
        this.roomCards.clear();
        Iterator serviceName = StorageHandler.getInstance().getDeviceStorage().getDevices().iterator();

        Device device;
        while (serviceName.hasNext()) {
            device = (Device) serviceName.next();
            // Only types containing SWITCH are kept; the first device of a location creates that
            // location's list.
            if (device.getDeviceType().contains("SWITCH")) {
                if (this.deviceListsByLocation.get(device.getDeviceLocation()) == null) {
                    List<Device> devs = new ArrayList();
                    devs.add(device);
                    this.deviceListsByLocation.put(device.getDeviceLocation(), devs);
                } else {
                    ((List) this.deviceListsByLocation.get(device.getDeviceLocation())).add(device);
                }
            }
        }

        LayoutInflater inflater = (LayoutInflater) this.getSystemService("layout_inflater");
        FlexboxLayout roomsHolder = (FlexboxLayout) this.findViewById(R.id.mainroomsholder);
        // Clearing the holder first makes child positions start at 0, which the card index below
        // depends on.
        roomsHolder.removeAllViews();
        int cardIndex = 0;

        for (final String location : this.deviceListsByLocation.keySet()) {
            // Inflating with the holder as root attaches the entry and returns the holder itself,
            // so the new card is fetched as the holder's child at cardIndex. This relies on each
            // entry adding exactly one child.
            FlexboxLayout parent = (FlexboxLayout) inflater.inflate(R.layout.fragment_home_powercard_room_entry, roomsHolder);
            final CardView roomCard = (CardView) parent.getChildAt(cardIndex++);
            // Card children are used by position: 0 image, 1 name, 2 progress bar, 3 count text.
            ImageView roomImage = (ImageView) roomCard.getChildAt(0);
            // Known room names pick a matching image; any other location gets the store-room
            // image.
            switch (location) {
                case "Hall":
                    roomImage.setImageResource(R.drawable.hall);
                    break;
                case "Bedroom":
                case "Master Bedroom":
                    roomImage.setImageResource(R.drawable.bedroom_main);
                    break;
                case "Kids Room":
                    roomImage.setImageResource(R.drawable.studyroom);
                    break;
                case "Guest Room":
                    roomImage.setImageResource(R.drawable.guestroom_thumb);
                    break;
                case "Kitchen":
                    roomImage.setImageResource(R.drawable.kitchen_thumb);
                    break;
                case "Dining":
                    roomImage.setImageResource(R.drawable.dinningroom_thumb);
                    break;
                default:
                    roomImage.setImageResource(R.drawable.storeroom);
            }

            // Tapping the image opens DeviceInputAction for this room, with the location as the
            // "location" extra.
            roomImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(PowerNavigator.this, DeviceInputAction.class);
                    intent.putExtra("location", location);
                    PowerNavigator.this.startActivity(intent);
                }
            });
            TextView roomName = (TextView) roomCard.getChildAt(1);
            roomName.setText(location);
            this.refreshRoomStats(location, roomCard);
            this.roomCards.put(location, roomCard);
        }

    }

    /**
     * Reacts only to state changes; all other DeviceStore events are ignored.
     */
    private class StateListener implements DeviceStoreListener {
        private StateListener() {
        }

        public void deviceAdded(Device device) {
        }

        public void deviceDeleted(Device device) {
        }

        public void fireDeviceReady(Device device) {
        }

        /**
         * Copies the new state into the cached device with the same id, so refreshRoomStats sees
         * it without reloading storage. Then it redraws that room's card. A location with no
         * cached list or no card shows no change.
         */
        public void deviceStateChanged(final Device device, String oldState, String newState) {
            List<Device> devs = (List) PowerNavigator.this.deviceListsByLocation.get(device.getDeviceLocation());
            if (devs != null) {
                Iterator deviceIterator = devs.iterator();

                while (deviceIterator.hasNext()) {
                    Device dev = (Device) deviceIterator.next();
                    if (dev.getDeviceId().equals(device.getDeviceId())) {
                        dev.setDeviceState(newState);
                        // Only the first device with a matching id is updated.
                        break;
                    }
                }
            }

            if (PowerNavigator.this.roomCards.get(device.getDeviceLocation()) != null) {
                // The redraw touches views, so it is run on the UI thread, and the card is looked
                // up again when the runnable runs.
                PowerNavigator.this.runOnUiThread(new Runnable() {
                    public void run() {
                        PowerNavigator.this.refreshRoomStats(device.getDeviceLocation(), PowerNavigator.this.roomCards.get(device.getDeviceLocation()));
                    }
                });
            }

        }

        public void deviceConnected(Device device) {
        }

        public void deviceDisconnected(Device device) {
        }

        public void deviceDetailsChanged(Device device) {
        }
    }

    private class GatewayConnection implements ServiceConnection {
        private GatewayConnection() {
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Expects the bound service to return a DeviceGateway.MyBinder. The gateway is stored
            // before the rooms are first drawn, and voice launches read it from then on.
            DeviceGateway.MyBinder binder = (DeviceGateway.MyBinder) service;
            PowerNavigator.this.deviceGateway = binder.getService();
            PowerNavigator.this.refreshRooms();
        }

        /**
         * Nothing is reset here, so deviceGateway keeps its reference after a disconnect.
         */
        public void onServiceDisconnected(ComponentName arg0) {
        }
    }
}
