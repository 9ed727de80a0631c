/*
 * Keeps one boolean sync flag per property id in the SnappyDB store named "advSetting". Every
 * method opens the store, works on it and closes it while holding the Context's monitor, so calls
 * locking the same Context run one at a time. The db field keeps the latest handle for shutdown.
 * getAllSynchType turns each stored key and flag back into an AdvSetting.
 */
package com.jalbenix.app.quarkifihome.service.dao.snappyimpl;

import android.content.Context;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.AdvSettingStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.AdvSetting;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.List;

public class SnappyAdvSynchStorage  implements AdvSettingStorage
{
    private Context context;
    private DB db;

    public SnappyAdvSynchStorage(Context ctx) throws SnappydbException
    {
        // Only the context is kept; nothing is opened until a method runs.
        this.context = ctx;
    }

    @Override
    public void removeSynchType(String properyId)
    {
        synchronized (context)
        {
            try {
                db = DBFactory.open(context,"advSetting");
                db.del(properyId);
                db.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Synch DB", " Failed to get synch" + e.getMessage());
                // The close is retried after a failure if a handle is set, and any error from that retry
                // is ignored.
                try {if (db != null) db.close();} catch (SnappydbException se) {}
            }
        }
    }

    @Override
    public void setSynchType(String properyId, boolean synchType)
    {
        synchronized (context)
        {
            try {
                db = DBFactory.open(context,"advSetting");
                // A put overwrites any flag already stored under this property id.
                db.put(properyId, synchType);
                db.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Device DB", " Failed to add synch" + e.getMessage());
                try {db.close();} catch (SnappydbException se) {}
            }
        }
    }

    @Override
    public boolean getSynchType(String propertyId)
    {
        boolean synch;
        synchronized (context)
        {
            try {
                db = DBFactory.open(context,"advSetting");
                synch = db.getObject(propertyId, boolean.class);
                db.close();
                return synch;
            } catch (SnappydbException e) {
                Log.e("Snappy Synch DB", " Failed to get synch" +e.getMessage());
                try {db.close();} catch (SnappydbException se) {}
            }
        }
        // Reached only after a failure, so a stored false and a failed read both give false.
        return false;
    }

    @Override
    public List<AdvSetting> getAllSynchType()
    {
        List<AdvSetting> advSettingList = new ArrayList<>();
        synchronized (context)
        {
            try {
                db = DBFactory.open(context,"advSetting");
                KeyIterator keyIterator = db.allKeysIterator();
                try {
                    while (keyIterator.hasNext()) {
                        String key = keyIterator.next(1)[0];
                        // setSynchType stores a bare boolean under the property id
                        AdvSetting advSetting = new AdvSetting(key, db.getObject(key, boolean.class));
                        advSettingList.add(advSetting);
                    }
                } finally {
                    keyIterator.close();
                    db.close();
                }
            } catch (SnappydbException e) {
                Log.e("Snappy Synch DB", " Failed to get synch" +e.getMessage());
                try {if (db != null) db.close();} catch (SnappydbException se) {}
                // Null signals failure, while an empty store gives an empty list.
                return null;
            }
        }
        return advSettingList;
    }

    //TODO - synchronise on the db object, not on the context object
    @Override
    public void shutdown()
    {
        synchronized (context)
        {
            try
            {
                // db is null if no method has opened the store yet; otherwise it is the handle
                // from the latest call.
                if (db != null) db.close();
            }
            catch (SnappydbException e)
            {
                Log.e( "Snappy Device DB", " Failed to close db device" + e.getMessage());
            }
        }
    }

}
