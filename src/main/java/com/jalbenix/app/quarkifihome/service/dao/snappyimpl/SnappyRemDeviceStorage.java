/*
 * Records removed devices as RemDevice objects in the SnappyDB store "remdevices", keyed by a
 * string the caller supplies, with set, get and remove operations. Each call opens, uses and
 * closes the store while holding the lock of the constructor's Context. SnappydbException failures
 * are logged, and a failed read returns null.
 */
package com.jalbenix.app.quarkifihome.service.dao.snappyimpl;

import android.content.Context;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.RemDeviceStorage;
import com.jalbenix.app.quarkifihome.service.model.RemDevice;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

public class SnappyRemDeviceStorage implements RemDeviceStorage {

    private DB database;
    private Context context;

    public SnappyRemDeviceStorage(Context context) throws SnappydbException{
        this.context = context;
    }

    /**
     * put replaces any earlier record stored under the same key.
     */
    @Override
    public void setRemDevice(String key, RemDevice remDevice) {
        synchronized(context) {
            try {
                database = DBFactory.open(context, "remdevices");
                database.put(key, remDevice);
                database.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Device DB", " Failed to add device" + key + e.getMessage());
                try {
                    database.close();
                } catch (SnappydbException ex) {
                }
            }
        }
    }

    /**
     * Returns null after logging when open or getObject throws SnappydbException.
     */
    @Override
    public RemDevice getRemDevice(String key) {
        synchronized (context) {
            RemDevice remDevice;
            try {
                database = DBFactory.open(context, "remdevices");
                remDevice = database.getObject(key, RemDevice.class);
                database.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Device DB", " Failed to get device" + e.getMessage());
                try {
                    database.close();
                } catch (SnappydbException ex) {
                }
                return null;
            }
            return remDevice;
        }
    }

    /**
     * Deletes the record under key; a failure is only logged.
     */
    @Override
    public void removeRemDevice(String key) {
        synchronized (context) {
            try {
                database = DBFactory.open(context, "remdevices");
                database.del(key);
                database.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Device DB", " Failed to remove device" + key + e.getMessage());
                try {
                    database.close();
                } catch (SnappydbException ex) {
                }
            }
        }
    }

    /**
     * Returns at once when no handle has ever been opened; otherwise closes the latest one and
     * logs any error.
     */
    @Override
    public void shutdown() {
        synchronized (context) {
            if (database == null) {
                return;
            }
            try {
                database.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Device DB", " Failed to close db device" + e.getMessage());
            }
        }
    }
}
