/*
 * Keeps one DeviceView per device id in a single process-wide instance. inflateView builds views
 * for the devices in the assigned storage. The watcher from getListener adds views as devices
 * arrive. It passes connect, disconnect, detail-change and ready events to the matching view's
 * update, and removes the view when its device is deleted. setDeviceStorageService has to run
 * before inflateView; it drops all existing views so the next inflateView rebuilds them from the
 * new storage. New views created by the watcher use the activity saved by the last inflateView.
 */
package com.jalbenix.app.quarkifihome.ui.controller.devices;

import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.service.dao.DeviceStorage;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.ui.view.devices.DeviceView;

import java.util.concurrent.ConcurrentHashMap;

public class DeviceListingManager {
    /**
     * Keyed by device id. The watcher's update and delete callbacks read and write this map
     * directly, while additions come through the handler.
     */
    ConcurrentHashMap<String, DeviceView> deviceViews = new ConcurrentHashMap<>();

    /**
     * Created along with the singleton when the class initialises, so it posts to the looper of
     * the thread that first loads the class.
     */
    final Handler handler = new Handler();
    /**
     * Built eagerly; getInstance always returns this one object.
     */
    private static DeviceListingManager instance = new DeviceListingManager();
    /**
     * Saved by inflateView and used by deviceAdded for new views; it stays null until inflateView
     * has run once.
     */
    AppCompatActivity activity;
    DeviceStoreWatcher listener;
    DeviceStorage deviceStorage;

    private DeviceListingManager(){}

    public static DeviceListingManager getInstance(){
        return instance;
    }

    public void clear(){
        deviceViews.clear();
    }

    public DeviceStorage getDeviceStorage() {
        return deviceStorage;
    }

    /**
     * Creates the watcher on first call and then returns that same watcher, so whoever registers
     * it keeps a single instance.
     */
    public DeviceStoreListener getListener(){
        if (listener==null){
            listener = new DeviceStoreWatcher();
        }
        return listener;
    }

    /**
     * Requires deviceStorage to be set first. Devices that already have a view are skipped.
     */
    public void inflateView(AppCompatActivity act){
        for (Device device : deviceStorage.getDevices()){
            if (deviceViews.containsKey(device.getDeviceId())){
                continue;
            }

            // The view receives the activity passed in here, not the field, which is only assigned
            // after the loop.
            DeviceView deviceView = new DeviceView(device, act, null);
            deviceViews.put(device.getDeviceId(),deviceView);
        }

        // Saved so that devices added later through the watcher get views in the same activity.
        activity = act;
    }

    public void setDeviceStorageService(DeviceStorage deviceStorageService){
        deviceStorage = deviceStorageService;
        // Clearing here stops views made for the previous storage from hiding devices in the new
        // one, since inflateView skips any id already in the map.
        deviceViews.clear();
    }

    private class DeviceStoreWatcher implements DeviceStoreListener{
        @Override
        public void deviceAdded(final Device device) {
            // View creation is deferred to the handler's thread. The duplicate check runs there,
            // so a device already built by inflateView, or posted twice, ends up with one view.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (deviceViews.containsKey(device.getDeviceId())){
                        return;
                    }

                    DeviceView deviceView = new DeviceView(device, activity, null);
                    deviceViews.put(device.getDeviceId(),deviceView);
                }
            });
        }

        @Override
        public void deviceConnected(Device device) {
            // Events for ids with no view are ignored, for example before inflateView or after a
            // delete.
            if (deviceViews.get(device.getDeviceId()) == null)
                return;

            deviceViews.get(device.getDeviceId()).update(device);
        }

        @Override
        public void deviceDeleted(Device device) {
            if (deviceViews.get(device.getDeviceId()) == null)
                return;

            // The view gets the device first, then the entry is dropped, so later events for this
            // id are ignored until deviceAdded runs again.
            deviceViews.get(device.getDeviceId()).remove(device);
            deviceViews.remove(device.getDeviceId());
        }

        @Override
        public void deviceDetailsChanged(Device device) {
            if (deviceViews.get(device.getDeviceId()) == null)
                return;

            deviceViews.get(device.getDeviceId()).update(device);
        }

        @Override
        public void deviceDisconnected(Device device) {
            if (deviceViews.get(device.getDeviceId()) == null)
                return;

            deviceViews.get(device.getDeviceId()).update(device);
        }

        @Override
        public void deviceStateChanged(Device device, String state, String value) {

        }

        @Override
        public void fireDeviceReady(Device device) {
            if (deviceViews.get(device.getDeviceId()) == null)
                return;

            deviceViews.get(device.getDeviceId()).update(device);
        }
    }
}
