/*
 * Keeps one process-wide registry in front of a DeviceStorage and passes device events to
 * registered DeviceStoreListener objects. initialize must be given a storage before any get, set,
 * update or remove call, because those calls use the storage field with no null check. Each write
 * goes to storage first, on the caller's thread. The notifications that follow are handed to
 * ActionExecutor for connection, state, delete and details changes, but run on the caller's thread
 * for ready and add events. Each listener call has its own try/catch, so one failing listener is
 * logged and the rest still get the event.
 */
package com.jalbenix.app.quarkifihome.service.model;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.DeviceStorage;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DeviceStore {

    /**
     * Created when the class loads. The private constructor keeps this the only instance, and
     * storage stays unset until initialize runs.
     */
    private static DeviceStore instance = new DeviceStore();


    private DeviceStorage storage;
    /**
     * A concurrent queue lets listeners be added or removed while an executor task is looping over
     * them. Its iterator is weakly consistent, so a listener added during a loop may or may not
     * get that event.
     */
    private ConcurrentLinkedQueue<DeviceStoreListener> listeners = new ConcurrentLinkedQueue<>();

    private DeviceStore() {

    }

    public static DeviceStore getInstance() {
        return instance;
    }

    public void addListener(DeviceStoreListener listener) {
        listeners.add(listener);
    }

    /**
     * connected chooses the callback: true calls deviceConnected and false calls
     * deviceDisconnected. The loop is handed to ActionExecutor rather than run on the calling
     * thread.
     */
    public void fireDeviceConnectionListeners(final Device device, final boolean connected) {
        ActionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (DeviceStoreListener listener : listeners) {
                    try {
                        if(connected) {
                            listener.deviceConnected(device);
                        } else {
                            listener.deviceDisconnected(device);
                        }
                    } catch (Exception e) {
                        Log.e("DeviceStore", "Failed to notify listeners connections. " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Unlike the connection and state events, this loops on the caller's thread. The call returns
     * only after every listener has been tried.
     */
    public void fireDeviceReady(Device device) {
        for (DeviceStoreListener listener: listeners) {
            try {
                listener.fireDeviceReady(device);
            } catch (Exception e) {
                Log.e("DeviceStore", "Failed to notify listeners ready. " + e.getMessage());
            }
        }
    }


    /**
     * Both state strings go to each listener unchanged. The loop is handed to ActionExecutor, so
     * it does not run on the calling thread.
     */
    public void fireDeviceStateListeners(final Device device, final String oldState, final String newState) {
        ActionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (DeviceStoreListener listener : listeners) {
                    try {
                        listener.deviceStateChanged(device, oldState, newState);
                    } catch (Exception e) {
                        Log.e("DeviceStore", "Failed to notify listeners states. " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Each call is caught on its own, so one failing listener is logged and the rest still run.
     */
    private void notifyDeviceAdded(Device device) {
        // Call listeners
        for (DeviceStoreListener listener : listeners) {
            try {
                listener.deviceAdded(device);
            } catch (Exception e) {
                Log.e("DeviceStore", "Failed to notify listeners add. " + e.getMessage());
            }
        }
    }

    /**
     * Only updateDevice's executor task calls this, so details-changed callbacks do not run on the
     * thread that called updateDevice.
     */
    private void notifyDetailsChanged(Device device) {
        // Call listeners
        for (DeviceStoreListener listener : listeners) {
            try {
                listener.deviceDetailsChanged(device);
            } catch (Exception e) {
                Log.e("DeviceStore", "Failed to notify listeners details. " + e.getMessage());
            }
        }
    }

    /**
     * Returns a new list, so callers can change it without touching storage. A null collection
     * from storage gives an empty list.
     */
    public List<Device> getAllDevices() {
        if(storage.getDevices() == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(storage.getDevices());
    }

    /**
     * Passes the id straight to storage. What an unknown id returns depends on DeviceStorage.
     */
    public Device getDevice(String deviceId) {
        return storage.getDevice(deviceId);
    }

    /**
     * Must run before any lookup or change, because those dereference storage directly.
     */
    public void initialize(DeviceStorage storage){
        this.storage = storage;
    }

    /**
     * Storage removal happens first on the caller's thread. Deleted callbacks follow on
     * ActionExecutor, and each listener call is caught on its own.
     */
    public void removeDevice(final Device device) {
        storage.removeDevice(device);


        Log.e("DeviceStore", "TRigger device modify " + device.getDeviceState());
        ActionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (DeviceStoreListener listener : listeners) {
                    try {
                        listener.deviceDeleted(device);
                    } catch (Exception e) {
                        Log.e("DeviceStore", "Failed to notify listeners delete. " + e.getMessage());
                    }
                }
            }
        });
    }

    public void removeListener(DeviceStoreListener listener) {
        listeners.remove(listener);
    }

    /**
     * A null deviceId ends the call with no storage write and no event. Otherwise deviceId is not
     * used further: the device is stored, then add listeners run on the caller's thread.
     */
    public void setDevice(String deviceId, Device device) {
        if (deviceId == null) {
            return;
        }
        storage.addDevice(device);
        notifyDeviceAdded(device);
    }

    /**
     * The storage change happens on the caller's thread before the details-changed task is handed
     * to the executor.
     */
    public void updateDevice(final Device device) {
        storage.modifyDevice(device);

        Log.e("DeviceStore", "TRigger device modify " + device.getDeviceState());
        ActionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                    notifyDetailsChanged(device);
            }
        });
    }
}
