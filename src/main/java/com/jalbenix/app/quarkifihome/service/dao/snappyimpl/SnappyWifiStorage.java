/*
 * Keeps the current WiFi connection details in the SnappyDB store "wifi" as a single entry keyed
 * by SSID. setWifi deletes every stored entry before putting the new one, which is how the
 * single-entry rule is kept, and getWiFi returns the entry it finds. Each call locks on the
 * Context and closes the store before returning. Failures are logged and result in null or an
 * unchanged call.
 */
package com.jalbenix.app.quarkifihome.service.dao.snappyimpl;

import android.content.Context;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.WifiHandler;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

public class SnappyWifiStorage implements WifiHandler
{
    /**
     * Lock object for every store access in this class.
     */
    private Context context;
    private DB db;

    public SnappyWifiStorage(Context context) throws SnappydbException
    {
      this.context = context;
    }

    @Override
    public WiFiConnectionInfo getWiFi()
    {
        WiFiConnectionInfo wifi = null;
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "wifi");
                KeyIterator keys = db.allKeysIterator();
                try {
                    while (keys.hasNext())
                    {
                        String key = keys.next(1)[0];
                        // Each key overwrites wifi, so if more than one entry exists the last key
                        // iterated wins.
                        wifi = db.getObject(key, WiFiConnectionInfo.class);
                    }
                } finally {
                    keys.close();
                    db.close();
                }
            }
            catch (SnappydbException e)
            {
                // The exception message is not logged, and wifi keeps any value already read.
                Log.e("Snappy Device DB", " Failed to get device");
            }
        }
        // Null when the store is empty or the first read fails.
        return wifi;
    }

    @Override
    public void setWifi(WiFiConnectionInfo wifi)
    {
        synchronized (context) {
            try
            {
                db = DBFactory.open(context, "wifi");
                try {

                // only one wifi entry is kept: clear the old ones first
                KeyIterator keys = db.allKeysIterator();
                try {
                    while (keys.hasNext())
                    {
                        // Entries are deleted while the iterator is still open, so every old SSID
                        // is removed before the new one is written.
                        db.del(keys.next(1)[0]);
                    }
                } finally {
                    keys.close();
                    // This sits in the finally block, so the new entry is put once the iterator is
                    // closed, even when a delete threw.
                    db.put(wifi.getSSID(), wifi);
                }
                } finally {
                    // The outer finally closes the store whether or not the put succeeded.
                    db.close();
                }
            }
            catch (SnappydbException e)
            {
                // Only the SSID is logged, not the cause of the failure.
                Log.e("Snappy Device DB", " Failed to add wifi" + wifi.getSSID());
            }
        }
    }

    @Override
    public void removeAll()
    {
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "wifi");

                KeyIterator keys = db.allKeysIterator();

                try
                {
                    while (keys.hasNext())
                    {
                        // Deletes each key as it is read, leaving the store empty if nothing
                        // fails.
                        db.del(keys.next(1)[0]);
                    }
                }
                finally
                {
                    keys.close();
                    db.close();
                }
            }
            catch (SnappydbException e)
            {
                Log.e("Snappy Device DB", " Failed to clean wifi db");
            }
        }
    }

    @Override
    public void shutdown()
    {
        synchronized (context)
        {
            try
            {
                // Closes the handle from the last call if any method has opened one.
                if (db != null)
                {
                    db.close();
                }
            }
            catch (SnappydbException e1)
            {
                Log.e("Snappy Device DB", " Failed to close db device" + e1.getMessage());
            }
        }
    }
}
