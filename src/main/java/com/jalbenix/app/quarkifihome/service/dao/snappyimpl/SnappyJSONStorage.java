/*
 * Stores JSONObject values in the SnappyDB store "jsondata" under ids chosen by the caller, with
 * set, get, list-all and remove operations. Each call opens the store, performs one operation and
 * closes it again while locked on the constructor's Context. Failures are logged; after a failure
 * the single and list reads return null rather than an empty result.
 */
package com.jalbenix.app.quarkifihome.service.dao.snappyimpl;

import android.content.Context;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.JSONStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.JsonDBEntity;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SnappyJSONStorage implements JSONStorage {
    /**
     * Handle from the latest open; shutdown closes it if it is set.
     */
    private DB database;
    private Context context;

    public SnappyJSONStorage(Context context) throws SnappydbException {
        this.context = context;
    }

    /**
     * put replaces any JSON already stored under the same id.
     */
    @Override
    public void setStorage(String id, JSONObject data) {
        synchronized(context) {
            try {
                database = DBFactory.open(context, "jsondata");
                database.put(id, data);
                database.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Device DB", " Failed to add device" + e.getMessage());
                try {
                    database.close();
                } catch (SnappydbException ex) {}

            }
        }
    }


    /**
     * Returns null whenever open or getObject throws SnappydbException, after logging and trying
     * to close the store.
     */
    @Override
    public JSONObject getStorage(String id) {
        synchronized(context) {
            JSONObject jsonObject;
            try {
                database = DBFactory.open(context, "jsondata");
                jsonObject = database.getObject(id, JSONObject.class);
                database.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Synch DB", " Failed to get synch" + e.getMessage());
                try {
                    database.close();
                } catch (SnappydbException ex) {
                }
                return null;
            }
            return jsonObject;
        }
    }

    /**
     * Pairs each key with its stored JSONObject in a JsonDBEntity; any SnappydbException discards
     * the rows already read and returns null, so callers must check for null, not for an empty
     * list.
     */
    @Override
    public List<JsonDBEntity> getAllStorage() {
        synchronized(context) {
            List<JsonDBEntity> jsonObjects = new ArrayList<>();
            try {
                database = DBFactory.open(context, "jsondata");
                KeyIterator i = database.allKeysIterator();
                try {
                    while (i.hasNext()) {
                        // next(1) yields a single key, so each pass builds exactly one entity.
                        String[] keys = i.next(1);
                        jsonObjects.add(new JsonDBEntity(keys[0], database.getObject(keys[0], JSONObject.class)));
                    }
                } finally {
                    // The finally block closes the iterator and the store before a read error
                    // reaches the catch.
                    i.close();
                    database.close();
                }
            } catch (SnappydbException e) {
                Log.e("Snappy Synch DB", " Failed to get synch" + e.getMessage());
                try {
                    if (database != null) {
                        database.close();
                    }
                } catch (SnappydbException ex) {
                }
                return null;
            }
            return jsonObjects;
        }
    }

    /**
     * Deletes the value under id; a failure is only logged, so callers cannot tell whether the
     * delete happened.
     */
    @Override
    public void removeStorage(String id) {
        synchronized(context) {
            try {
                database = DBFactory.open(context, "jsondata");
                database.del(id);
                database.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Synch DB", " Failed to get synch" + e.getMessage());
                try {
                    if (database != null) {
                        database.close();
                    }
                } catch (SnappydbException ex) {
                }

            }
        }
    }

    /**
     * Closes the last opened handle if there is one, logging any error.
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
