/*
 * Persists Device objects in the SnappyDB store named "devices", keyed by device id, and copies
 * every write, read-back and delete into the DeviceCache singleton so that single-device lookups
 * are served from memory. Each operation opens the store, does its work and closes it again while
 * holding the monitor of the Context passed to the constructor, so calls run one at a time against
 * any other code that locks that same Context object. The database field keeps only the handle
 * opened most recently, and shutdown closes it if it is set. Removing a device also records a
 * RemDevice entry with its deletion time through the storage that StorageHandler returns.
 */
package com.jalbenix.app.quarkifihome.service.dao.snappyimpl;

import android.content.Context;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.DeviceStorage;
import com.jalbenix.app.quarkifihome.service.dao.cache.DeviceCache;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.RemDevice;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.List;

public class SnappyDeviceStorage implements DeviceStorage {
    /**
     * Handle from the latest open, reassigned by each method; it is only meaningful inside a
     * synchronized block.
     */
    private DB database;
    private Context context;

    public SnappyDeviceStorage(Context context) throws SnappydbException {
        this.context = context;
    }

    @Override
    public void addDevice(Device device) {
        synchronized(context) {
            try {
                database = DBFactory.open(context, "devices");
                // The store is written before the cache, so when put throws the cache is left
                // unchanged and does not hold a device that was never saved.
                database.put(device.getDeviceId(), device);
                DeviceCache.getInstance().putDevice(device.getDeviceId(), device);
                database.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Device DB", " Failed to add device" + device.getDeviceId() + e.getMessage());
                try {
                    database.close();
                } catch (SnappydbException ex) {}

            }
        }
    }

    /**
     * Rebuilds the full list from disk and refreshes the cache with each device it loads; on a
     * SnappydbException it logs and returns the devices loaded before the failure, possibly an
     * empty list.
     */
    @Override
    public List<Device> getDevices() {
        synchronized(context) {
            List<Device> devices = new ArrayList<>();
            try {
                database = DBFactory.open(context, "devices");
                KeyIterator i = database.allKeysIterator();
                try {
                    while (i.hasNext()) {
                        // next(1) yields at most one key per call, so each pass of the loop loads
                        // exactly one Device under that key.
                        String[] keys = i.next(1);
                        devices.add(database.getObject(keys[0], Device.class));
                        // The device just appended is read back so its id can key the cache entry.
                        Device device = devices.get(devices.size() - 1);
                        DeviceCache.getInstance().putDevice(device.getDeviceId(), device);
                    }
                }  finally {
                    // Closing in finally releases the iterator and the store even when getObject
                    // throws, and the exception still reaches the outer catch.
                    i.close();
                    database.close();
                }
            } catch (SnappydbException e) {
                Log.e("Snappy Device DB", " Failed to get device" + e.getMessage());
                try {
                    if (database != null) {
                        database.close();
                    }
                } catch (SnappydbException ex) {}
            }
            return devices;
        }
    }

    /**
     * Reads only DeviceCache and never the store, so a device is found here only after addDevice,
     * modifyDevice or getDevices has cached it.
     */
    @Override
    public Device getDevice(String deviceId) {
        return DeviceCache.getInstance().getDevice(deviceId);
    }

    /**
     * Same path as addDevice: put overwrites any value already stored under the device id, then
     * the cache entry is replaced.
     */
    @Override
    public void modifyDevice(Device device) {
        synchronized(context) {
            try {
                database = DBFactory.open(context, "devices");
                database.put(device.getDeviceId(), device);
                DeviceCache.getInstance().putDevice(device.getDeviceId(), device);
                database.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Device DB", " Failed to modify device" + device.getDeviceId() + e.getMessage());
                try {
                    database.close();
                } catch (SnappydbException ex) {}

            }
        }
    }

    @Override
    public void removeDevice(Device device) {
        // Read before the lock is taken; a device whose make is exactly "DEAD" is still deleted
        // from the store and the cache below.
        boolean isFakeDevice = device.getMake().equals("DEAD");
        synchronized(context) {
            try {
                database = DBFactory.open(context, "devices");
                database.del(device.getDeviceId());
                DeviceCache.getInstance().removeDevice(device.getDeviceId());
                database.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Device DB", " Failed to remove device" + device.getDeviceId() + e.getMessage());
                try {
                    if (database != null) {
                        database.close();
                    }
                } catch (SnappydbException ex) {}
            }
        }
        // Devices with make "DEAD" are not recorded as removed
        if(!isFakeDevice) {
            // Runs after the synchronized block ends, and even when the delete above threw,
            // because the catch does not return; for device "abc" it stores a RemDevice with id
            // "abc" and the current epoch milliseconds under key "abc".
            RemDevice remDevice = new RemDevice();
            remDevice.setDeviceId(device.getDeviceId());
            remDevice.setDelTime(System.currentTimeMillis());
            StorageHandler.getInstance().getRemDeviceStorage().setRemDevice(device.getDeviceId(), remDevice);
        }
    }

    /**
     * Closes the last opened handle if one was ever assigned; errors are only logged.
     */
    @Override
    public void shutdown() {
        synchronized(context) {
            try {
                if (database != null) {
                    database.close();
                }
            } catch (SnappydbException e) {
                Log.e("Snappy Device DB", " Failed to close db device" + e.getMessage());
            }
        }
    }
}
