/*
 * Keeps one SynchReport per device id in the SnappyDB store "synchreport". Reads and writes lock
 * on the Context and open and close the store within each call. Errors are logged and turned into
 * a null result or a no-op.
 */
package com.jalbenix.app.quarkifihome.service.dao.snappyimpl;

import android.content.Context;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.SynchStorage;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

public class SnappySynchStorage implements SynchStorage
{
    /**
     * Serves as the lock object for all store access in this class.
     */
    private Context context;
    private DB db;

    public SnappySynchStorage(Context context) throws SnappydbException
    {
      this.context = context;
    }

    @Override
    public SynchReport getLastSynch(String deviceId)
    {
        SynchReport synchReport = null;
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "synchreport");
                // Gives the report stored under this device id; a failure returns null at the
                // catch below.
                synchReport = db.getObject(deviceId, SynchReport.class);
                db.close();
            }
            catch (SnappydbException e)
            {
                Log.e("Snappy Synch DB", " Failed to get synch" + e.getMessage());
                try {
                    if (db != null) db.close();
                } catch (SnappydbException e2) {

                }
                return null;
            }
        }
        return synchReport;
    }

    @Override
    public void setLastSynch(String deviceId, SynchReport synchReport)
    {
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "synchreport");

                // Overwrites any earlier report for the same device id, so only the latest one is
                // kept.
                db.put(deviceId, synchReport);
                db.close();
            }
            catch (SnappydbException e)
            {
                Log.e("Snappy Device DB", " Failed to add device" + e.getMessage());
                try {
                    db.close();
                } catch (SnappydbException e1) {

                }
            }
        }
    }

    @Override
    public void removeLastSynch()
    {
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "synchreport");
                // Deletes only the fixed key "mysynch", so reports saved under other device ids
                // are left in place.
                db.del("mysynch");
                db.close();
            }
            catch (SnappydbException e)
            {
                Log.e("Snappy Synch DB", " Failed to remove synch" + e.getMessage());
                try {
                    if (db != null) db.close();
                } catch (SnappydbException e1) {

                }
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
                // Closes the last opened handle if one exists.
                if (db != null) db.close();
            }
            catch (SnappydbException e1)
            {
                Log.e("Snappy Device DB", " Failed to close db device" + e1.getMessage());
            }
        }
    }
}
