/*
 * Holds, as one shared instance, the state for editing one device's part of a scene and pushes it
 * into the activity's pager adapter. retrieveData must run first: it stores the activity, gateway
 * and scene id, resets the view and state maps, and fills propertyState with a RoomState for the
 * device whose id matches. inflateView, also reached through setRoomSelected, posts a task that
 * hands propertyState to the RoomScenesIRPagerAdapter and refreshes it. Each retrieveData call
 * replaces the previous scene's state.
 */
package com.jalbenix.app.quarkifihome.ui.controller.roomlight;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.jalbenix.app.quarkifihome.activity.IRBConfig;
import com.jalbenix.app.quarkifihome.service.dao.PropertyStorage;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.PropertyState;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.RoomState;
import com.jalbenix.app.quarkifihome.ui.view.roomlight.SwitchSceneView;
import com.jalbenix.app.quarkifihome.util.IRJSONHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SceneLightsManager {

    private static SceneLightsManager instance = new SceneLightsManager();
    private Activity activity;
    /**
     * -1 means no room chosen yet; setRoomSelected returns early when asked for the index already
     * selected.
     */
    private int selectedRoom = -1;
    private DeviceGateway networkService;
    private String sceneId;
    /**
     * Null until retrieveData creates it, so addSwitchView must not be called before that.
     */
    private Map<String, SwitchSceneView> switchViews;
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * initialises this class, and tasks posted by inflateView run on that thread.
     */
    final Handler handler = new Handler();

    long time = System.currentTimeMillis();


    /**
     * Built from the same property id as propertyState, but retrieveData adds no room states to
     * it.
     */
    private PropertyState  initialState;
    /**
     * Receives the RoomState for the matching device and is the state inflateView passes to the
     * pager adapter.
     */
    private PropertyState propertyState;

    private Map<String, RoomState> switchStates
            = new ConcurrentHashMap<String, RoomState>();

    private SceneLightsManager() {

    }

    public static SceneLightsManager getInstance() {
        return instance;
    }

    public void addSwitchView(String switchId, SwitchSceneView switchView) {
        switchViews.put(switchId, switchView);
    }


    public DeviceGateway getNetworkService() {
        return networkService;
    }

    public String getSceneId() {
        return sceneId;
    }

    public void inflateView(boolean reset, int room) {

        // Work is deferred to the handler's thread; while propertyState is null or has no rooms
        // the task returns at once, so calls before retrieveData finds a matching device have no
        // effect.
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {

                        if (propertyState == null || propertyState.getAllRooms().size() == 0) {
                            return;
                        }

                            if (room == -1
                                    && selectedRoom == -1
                                    && (propertyState == null
                                    || propertyState.getAllRooms().size() == 0)) {
                                selectedRoom = initialState.getAllRooms().get(0);
                            }
                            if (propertyState != null && propertyState.getAllRooms().size() != 0) {
                                // Requires the activity to implement IRBConfig and its adapter to
                                // be a RoomScenesIRPagerAdapter; otherwise the casts throw
                                // ClassCastException on the handler thread.
                                RoomScenesIRPagerAdapter roomLightsIRPagerAdapter =
                                        (RoomScenesIRPagerAdapter)((IRBConfig) activity).getIRPageAdapter();

                                roomLightsIRPagerAdapter.setPropertyState(propertyState);
                                roomLightsIRPagerAdapter.notifyDataSetChanged();
                            }
                    }

                });


    }

    public void retrieveData(Activity activity, DeviceGateway networkService,
                             String sceneId, String deviceId) {
        this.activity = activity;
        this.networkService = networkService;
        this.sceneId = sceneId;
        switchViews
                = new ConcurrentHashMap<String, SwitchSceneView>();
        switchStates
                = new ConcurrentHashMap<String, RoomState>();

        PropertyStorage propertyStorage = networkService.getPropertyStorage();
        // The property is looked up under the fixed key "myhome", and that same string becomes the
        // property id when storage has no such property.
        Property property = propertyStorage.getProperty("myhome");
        String propertyId = "myhome";
        if(property != null){
            propertyId = property.getPropertyId();
        }
        initialState = new PropertyState(propertyId, networkService);

        propertyState = new PropertyState(propertyId, this.networkService);
        List<Device> sceneDeviceList = networkService.getSceneStorage().getDevices(sceneId);
        List<Device> deviceList = networkService.getDeviceStorage().getDevices();

        if(sceneDeviceList == null)
            new ArrayList<>();

        // Only devices whose id equals deviceId are used; e.g. with devices d1 and d2 and deviceId
        // d2, only d2's location and template reach propertyState.
        for(Device device: deviceList){
            if(!device.getDeviceId().equals(deviceId))
                continue;
            propertyState.addLocation(device.getDeviceLocation());
            RoomState roomState;
            // An existing RoomState for the device's location is reused, so several matching
            // devices in one location fill and re-register one shared state.
            if(propertyState.getRoomState(propertyState.getPropertyLocationId(device.getDeviceLocation()))
                    == null){
                roomState = new RoomState(device.getDeviceLocation(),
                        propertyState.getPropertyLocationId(device.getDeviceLocation()));
            }
            else{
                roomState = propertyState.getRoomState(propertyState.getPropertyLocationId(device.getDeviceLocation()));
            }
            // Scene and device ids are set before the template is parsed, so the RoomState carries
            // them even if fillSwitchStates fails.
            roomState.setSceneId(sceneId);
            roomState.setDeviceId(device.getDeviceId());
            fillSwitchStates(roomState, device);
            propertyState.addRoomState(propertyState.getPropertyLocationId(device.getDeviceLocation()),
                    roomState);
        }
    }



    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setRoomSelected(int index) {

        if (index == this.selectedRoom) {
            return;
        }

            this.selectedRoom = index;

        inflateView(false, index);
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    /**
     * Reads the device's info JSON. For each of the keys cable, tv, ac, proj, multi and scr, it
     * stores the IRJSONHelper.upmapNL result of that key's string in the matching RoomState field,
     * with cable going to setStb; other keys are ignored. Synchronized on the singleton, so
     * concurrent calls fill states one at a time.
     */
    private synchronized void fillSwitchStates(RoomState roomState, Device device) {
        try{
            String template = device.getDeviceInfo();
            JSONObject deviceTemplateJSON = new JSONObject(template);
            JSONObject deviceStateJSON = new JSONObject(device.getDeviceState());
            Iterator<?> keys = deviceTemplateJSON.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                switch (key) {
                    case "cable":
                        roomState.setStb(IRJSONHelper.upmapNL(deviceTemplateJSON.getString("cable")));
                        break;
                    case "tv":
                        roomState.setTv(IRJSONHelper.upmapNL(deviceTemplateJSON.getString("tv")));
                        break;
                    case "ac":
                        roomState.setAc(IRJSONHelper.upmapNL(deviceTemplateJSON.getString("ac")));
                        break;
                    case "proj":
                        roomState.setProj(IRJSONHelper.upmapNL(deviceTemplateJSON.getString("proj")));
                        break;
                    case "multi":
                        roomState.setMulti(IRJSONHelper.upmapNL(deviceTemplateJSON.getString("multi")));
                        break;
                    case "scr":
                        roomState.setScr(IRJSONHelper.upmapNL(deviceTemplateJSON.getString("scr")));
                        break;
                }
            }
        }
        catch (Exception e){
            // Any failure, such as info text that is not valid JSON, is logged here and ends
            // parsing, leaving only the fields already set on roomState.
            Log.e("Scene Lights Manager", "Failed to prepare switchstate" + e.getMessage() + e.getStackTrace());
        }
    }
}
