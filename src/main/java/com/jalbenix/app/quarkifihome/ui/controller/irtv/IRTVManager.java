/*
 * Builds the per-room view model for the IR TV dashboard from the device gateway and pushes it
 * into the dashboard's pager. retrieveData reads the stored devices into a fresh PropertyState,
 * with one RoomState per IR blaster location holding that room's set-top-box channel list.
 * inflateView then posts work to the handler that gives this state to the pager adapter and marks
 * the selected room's device as current. The single instance shares the gateway, activity,
 * selected room id and state across calls. So retrieveData must run once with a gateway, after an
 * activity is set, before refreshView does anything, and setRoomSelected re-runs inflateView for a
 * new room.
 */
package com.jalbenix.app.quarkifihome.ui.controller.irtv;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.jalbenix.app.quarkifihome.activity.DeviceManager;
import com.jalbenix.app.quarkifihome.activity.IRTvDashBoard;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.network.controller.SwitchStateMap;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.ui.controller.irtv.provider.Videocond2hChannelData;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.PropertyState;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.RoomState;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.STBChannelConfig;
import com.jalbenix.app.quarkifihome.util.IRJSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IRTVManager {

    /**
     * Created eagerly and returned by getInstance, so its fields persist across activities.
     */
    private static IRTVManager instance = new IRTVManager();

    private DeviceGateway gateway;
    private Activity activity;
    /**
     * Id of the room shown in the pager; -1 means none is chosen yet, and inflateView then picks
     * the first room.
     */
    private int selectedRoomId = -1;

    private PropertyState propertyState;
    /**
     * Built with the no-argument constructor, so posted work runs on the looper of the thread that
     * first loads this class.
     */
    Handler handler = new Handler();
    private DeviceStoreListener storeListener;

    private IRTVManager() {
    }

    /**
     * Looks a device up by id in the fixed channel list, which is built anew on each call; for
     * example "111102" yields the device named News, and an id not in that list yields null.
     */
    public Device getDevice(String deviceId) {

        Videocond2hChannelData fcd = new Videocond2hChannelData();
        List<Device> devices = fcd.getChannels();

        for (Device device : devices) {
            if (device.getDeviceId().equals(deviceId))
                return device;
        }

        return null;
    }

    /**
     * Creates the listener on the first call and returns that same one afterwards.
     */
    public DeviceStoreListener getDeviceStoreListner() {
        if (storeListener==null) {
            storeListener = new SwitchStateListener();
        }
        return storeListener;
    }

    /**
     * Inside the posted task, the parameter selectedRoomId tells the callers apart: -1 comes from
     * refreshView and also rebuilds the dashboard through setupView, while a room id comes from
     * setRoomSelected.
     */
    public void inflateView(boolean locationChanged, int selectedRoomId) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // There is nothing to show until retrieveData has produced at least one room.
                if (propertyState == null ||
                        propertyState.getAllRooms().size() == 0) {
                    return;
                }

                // Both values are -1 only on a first refresh; the first room in getAllRooms order
                // then becomes the selection.
                if (selectedRoomId == -1 && IRTVManager.this.selectedRoomId == -1) {
                    IRTVManager.this.selectedRoomId = (int)propertyState.getAllRooms().get(0);
                }

                if (selectedRoomId == -1) {
                    ((IRTvDashBoard)activity).setupView(gateway);
                }

                // The cast assumes the stored activity is an IRTvDashBoard; a null adapter ends
                // the task without updating anything.
                final IRTVPagerAdapter pageAdapter = (IRTVPagerAdapter) (((IRTvDashBoard) activity).getPageAdapter());


                if (pageAdapter == null) {
                    return;
                }

                // setPropertyState also refreshes the adapter's cached page count, so it must come
                // before notifyDataSetChanged.
                pageAdapter.setPropertyState(propertyState);
                int roomId = IRTVManager.this.selectedRoomId;
                RoomState roomState = propertyState.getRoomState(roomId);
                // A stored id that is no longer a room, for example after retrieveData rebuilt the
                // state without that location, falls back to the first room.
                if (roomState == null) {
                    IRTVManager.this.selectedRoomId = (int)propertyState.getAllRooms().get(0);
                    roomState = propertyState.getRoomState(IRTVManager.this.selectedRoomId);
                }
                String deviceId = roomState.getDeviceId();
                ((IRTvDashBoard)activity).setCurrentDeviceId(deviceId);
                pageAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * The activity is recorded first because retrieveData uses it; without a gateway from an
     * earlier retrieveData call, nothing is reloaded.
     */
    public void refreshView(Activity act) {
        this.activity = act;
        if (gateway == null) {
            return;
        }

        retrieveData(gateway);
        this.inflateView(true, -1);
    }


    public static IRTVManager getInstance() {
        
        return instance;

    }

    /**
     * propertyState is rebuilt from scratch on each call, so rooms and channels from earlier calls
     * are dropped. The property id comes from the stored "myhome" property, or is the literal
     * "myhome" if none is stored.
     */
    public void retrieveData(DeviceGateway gateway) {
        
        this.gateway = gateway;
        
        Property property = gateway.getPropertyStorage().
                getProperty("myhome");

        String propertyId = "myhome";
        if (property!=null) {
            propertyId = property.getPropertyId();
        }

        this.propertyState = new PropertyState(propertyId, gateway);

        List<Device> devices =
                gateway.getDeviceStorage().getDevices();

        // With no devices at all, the user is sent to DeviceManager and the current activity is
        // closed.
        if (devices.size()==0){
            activity.startActivity(new Intent(activity, DeviceManager.class));
            activity.finish();
            return;
        }
        // Counts IR blasters whose info is exactly "{}"; the redirect at the end happens only when
        // this equals the total device count, that is, when every device is such an IR blaster.
        int emptycount = 0;
        for (Device device : devices) {
            // Only devices whose type contains "IRBLAST" shape rooms; all other devices are
            // skipped before they can be counted.
            if(!device.getDeviceType().contains("IRBLAST")){
                continue;
            }
            if(device.getDeviceInfo().equals("{}"))
                emptycount++;
            // A device without a location gets no room, though it has already been counted above.
            if (device.getDeviceLocation().isEmpty())
                continue;

            String location = device.getDeviceLocation();
            propertyState.addLocation(location);
            // Room states are keyed by the location id of the name just added, so several blasters
            // in one location share a RoomState, and the last one processed sets its device id.
            RoomState roomState = propertyState.getRoomState(propertyState.getPropertyLocationId(location));

            if (roomState == null) {
                roomState = new RoomState(location,
                        propertyState.getPropertyLocationId(location));
            }
            else {
                roomState = propertyState.getRoomState(propertyState.getPropertyLocationId(location));
            }

            roomState.setDeviceId(device.getDeviceId());
            propertyState.addRoomState(
                    propertyState.getPropertyLocationId(location),
                    roomState);

            // The set-top-box name comes from the "cable" key of the device info. Empty info,
            // "{}", or a missing or null "cable" leaves the room with no stb and no channels.
            String stb ="";
            String json1 = device.getDeviceInfo();


            try {
                if (json1.isEmpty() || json1.equals("{}")) {
                    continue;

                }

                JSONObject json2 = new JSONObject(json1);
                if (!json2.isNull("cable")) {
                    stb = json2.getString("cable");
                }
                else {
                    continue;
                }

                roomState.setStb(stb);
                // The helper returns JSON text for this set-top-box name with a "channels" array.
                // Each entry's channelId, genre, no and language fields become one
                // STBChannelConfig, so three entries add three configs to the room.
                String json = IRJSONHelper.getJSON(activity, stb);
                JSONObject jo = new JSONObject(json);
                JSONArray ja = jo.getJSONArray("channels");
                for(int i=0;i<ja.length();i++)
                {
                    STBChannelConfig stbChannelConfig = new STBChannelConfig();
                    stbChannelConfig.setChannelName(((JSONObject)ja.get(i)).getString("channelId"));
                    stbChannelConfig.setGenre(((JSONObject)ja.get(i)).getString("genre"));
                    stbChannelConfig.setChannelNo(((JSONObject)ja.get(i)).getString("no"));
                    stbChannelConfig.setLang(((JSONObject)ja.get(i)).getString("language"));
                    stbChannelConfig.setServiceProvider(stb);
                    roomState.addChannelConfig(stbChannelConfig);

                }
            }
            catch (Exception e) {
                // A parse or lookup error skips only the rest of this device's channels; the loop
                // carries on with the next device.
                Log.e("JSON_ERROR", e.getMessage());
            }

        }
        if(emptycount==devices.size()) {
            activity.startActivity(new Intent(activity, DeviceManager.class));
            activity.finish();
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The value is stored as the room id and used as a key into the room states; repeating the
     * current selection does nothing.
     */
    public void setRoomSelected(int selectedPosition) {

        if (selectedPosition == selectedRoomId)
            return;
        selectedRoomId = selectedPosition;

        this.inflateView(false, selectedPosition);

    }

    /**
     * Of all the callbacks, only deviceStateChanged acts.
     */
    private class SwitchStateListener implements DeviceStoreListener {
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
        public void deviceDeleted(Device device) {

        }

        @Override
        public void deviceStateChanged(Device device, String key, String oldState) {

            // Sets the progress type of the device's SwitchStateMap entry to COMPLETE when an
            // entry exists for its id; devices without an entry are ignored.
            if (SwitchStateMap.stateMap.get(device.getDeviceId())!=null) {
                SwitchStateMap.stateMap.get(device.getDeviceId()).
                        setProgressType(
                                SwitchStateMap.
                                        ProgressType.COMPLETE);

            }

        }

        @Override
        public void deviceConnected(Device device) {

        }

        @Override
        public void deviceDisconnected(Device device) {

        }

    }

}
