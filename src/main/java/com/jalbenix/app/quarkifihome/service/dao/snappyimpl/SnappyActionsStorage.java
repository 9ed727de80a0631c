/*
 * Stores Action objects in the SnappyDB store named "actions", keyed as
 * propertyId#$#deviceId#$#actionId. Each method opens the store, does its work and closes it, all
 * while holding the Context's monitor. Calls on this object, and any other code locking the same
 * Context, therefore run one at a time. Reads scan every key in the store and select entries by
 * string tests on the key, so lookup cost grows with the whole store. Every method that opens the
 * store assigns the new handle to the db field, which shutdown closes.
 */
package com.jalbenix.app.quarkifihome.service.dao.snappyimpl;

import android.content.Context;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.ActionsStorage;
import com.jalbenix.app.quarkifihome.service.model.Action;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.List;

public class SnappyActionsStorage implements ActionsStorage
{
    private static final String TAG = "SnappyActionsStorage";

    /**
     * Reassigned on every open; it is kept as a field so shutdown can reach the latest handle.
     */
    private DB db;
    private Context context;

    public SnappyActionsStorage(Context context) {
        this.context = context;
    }

    @Override
    // TODO - synchronise on the db object, not on the context object
    public List<Action> getActions(String propertyId, List<String> actionIds)
    {
        List<Action> results = new ArrayList<>();
        synchronized (context)
        {
            try
            {
                String kws1 = "";
                String kws2 = "";

                db = DBFactory.open(context, "actions");
                KeyIterator keyIterator = db.allKeysIterator();
                try
                {
                    while (keyIterator.hasNext())
                    {
                        String key = keyIterator.next(1)[0];
                        for (String actionId : actionIds)
                        {
                            // The separator is part of both tests. For example, propertyId "p1"
                            // and actionId "a3" match key "p1#$#d2#$#a3", but propertyId "p" does
                            // not match that key.
                            kws1 = (propertyId + "#$#");
                            kws2 = ("#$#" + actionId);
                            if (key.startsWith(kws1) && key.endsWith(kws2))
                            {
                                results.add(db.getObject(key, Action.class));
                                // The break stops at the first actionId that matches this key, so
                                // a key is added at most once even if actionIds holds duplicates.
                                break;
                            }
                        }
                    }
                }
                finally
                {
                    // Errors from closing are swallowed, so they never replace the results or an
                    // exception from the loop.
                    try {keyIterator.close (); db.close ();} catch (Exception e) {}
                }
            }
            catch (SnappydbException e)
            {
                // Actions read before the error stay in the list that is returned.
                Log.e(TAG, "failed to get actions, propertyId:" + propertyId + ", actionIds:" + actionIds + ", exception:"+e.getMessage());
                try { db.close(); } catch (Exception closeException) {}
            }
        }
        return results;
    }


    @Override
    // TODO - synchronise on the db object, not on the context object
    public List<Action> getActions(String propertyId, String deviceId)
    {
        List<Action> results = new ArrayList<>();
        synchronized (context)
        {
            try {
                db = DBFactory.open(context, "actions");

                KeyIterator keyIterator = db.allKeysIterator();

                try
                {
                    while (keyIterator.hasNext())
                    {
                        String key = keyIterator.next(1)[0];
                        // With deviceId null or empty, the prefix is only propertyId#$#, so every
                        // action of the property is returned. Otherwise propertyId "p1" and
                        // deviceId "d2" give the prefix "p1#$#d2#$#".
                        String expectedKey = (deviceId != null && !"".equals(deviceId)) ? (propertyId + "#$#" + deviceId + "#$#") : (propertyId + "#$#");
                        int index = key.indexOf(expectedKey);
                        // Index 0 means the key starts with the prefix; a match further inside the
                        // key is ignored.
                        if (index == 0)
                            results.add(db.getObject(key, Action.class));
                    }
                }
                finally
                {
                    try {keyIterator.close (); db.close ();} catch (Exception e) {}
                }
            }
            catch (SnappydbException e)
            {
                Log.e(TAG, "failed to get actions, propertyId:" + propertyId + ", deviceId:" + deviceId + ", exception:"+e.getMessage());
                try { db.close(); } catch (Exception closeException) {}
            }
            return results;
        }
    }

    @Override
    // TODO - synchronise on the db object, not on the context object
    public Action getAction(String propertyId, String actionId)
    {
        synchronized (context)
        {
            try {
                // Stays null when no key matches, and that null is returned.
                Action results = null;
                db = DBFactory.open(context, "actions");

                KeyIterator keyIterator = db.allKeysIterator();

                try
                {
                    while (keyIterator.hasNext())
                    {
                        String key = keyIterator.next(1)[0];
                        String kws1 = (propertyId + "#$#");
                        String kws2 = ("#$#" + actionId);
                        if (key.startsWith(kws1) && key.endsWith(kws2))
                        {
                            // The first matching key in iteration order wins. Another action with
                            // the same property and action id under a different device is not
                            // returned.
                            results = db.getObject(key, Action.class);
                            break;
                        }
                    }
                }
                finally
                {
                    try {keyIterator.close (); db.close ();} catch (Exception e) {}
                }
                return results;
            }
            catch (SnappydbException e)
            {
                Log.e(TAG, "failed to get action, propertyId:" + propertyId + ", actionId:" + actionId + ", exception:" + e.getMessage());
            }

            // Reached only after a SnappydbException, so null can mean a failure as well as no
            // match.
            return null;
        }
    }

    @Override
    // TODO - synchronise on the db object, not on the context object
    public List<Action> getAllActions()
    {
        List<Action> results = new ArrayList<>();
        synchronized (context)
        {
            try {
                db = DBFactory.open(context, "actions");

                KeyIterator keyIterator = db.allKeysIterator();
                try
                {
                    while (keyIterator.hasNext())
                    {
                        String key = keyIterator.next(1)[0];
                        results.add(db.getObject(key, Action.class));
                    }
                }
                finally
                {
                    try {keyIterator.close (); db.close ();} catch (Exception e) {}
                }
            }
            catch (SnappydbException e)
            {
                Log.e(TAG, "failed to get all actions exception:"+e.getMessage());
            }

            return results;
        }
    }

    @Override
    public void addActions(List<Action> actions) {
        synchronized (context) {
            String key = null;
            try {
                db = DBFactory.open(context, "actions");
                for (Action action : actions) {
                    String actionId = action.getActionId();
                    String deviceId = action.getDeviceId();
                    String propertyId = action.getPropertyId();
                    // A null id becomes the text "null" through string concatenation. For example,
                    // deviceId null gives "p1#$#null#$#a3", which still starts with "p1#$#", so
                    // the property-only lookup finds it.
                    key = propertyId + "#$#" + deviceId + "#$#" + actionId;
                    // A put under an existing key overwrites it, so adding the same action again
                    // replaces the stored copy.
                    db.put(key, action);
                }
                db.close();
            } catch (SnappydbException e) {
                // Nothing here undoes puts made before the failure, so actions written earlier in
                // the loop stay stored.
                Log.e(TAG, "failed to add actions");
                try { db.close(); } catch (Exception closeException) {}
            }
        }
    }

    @Override
    public void updateActions(List<Action> actions)
    {
        synchronized (context) {
            try {
                db = DBFactory.open(context, "actions");
                for (Action action : actions) {
                    // This is the same key that addActions builds. An update replaces the stored
                    // entry only when all three ids are unchanged; an action whose ids changed is
                    // written as a new entry.
                    String key =  action.getPropertyId () + "#$#" + action.getDeviceId () + "#$#" + action.getActionId ();
                    db.put(key, action);
                }
                db.close();
            } catch (SnappydbException e) {
                Log.e(TAG, "failed to update actions, exception:" + e.getMessage());
                try { db.close(); } catch (Exception closeException) {}
            }
        }
    }

    @Override
    public void deleteActions(List<Action> actions) {
        synchronized (context) {
            try {
                db = DBFactory.open(context, "actions");
                for (Action action : actions) {
                    String actionId = action.getActionId();
                    String deviceId = action.getDeviceId();
                    String propertyId = action.getPropertyId();
                    // Deletion only hits an entry whose property, device and action ids all equal
                    // those used when it was added.
                    String key = propertyId + "#$#" + deviceId + "#$#" + actionId;
                    db.del(key);
                }
                db.close();
            } catch (SnappydbException e) {
                Log.e(TAG, "failed to update actions, exception:" + e.getMessage());
                try { db.close(); } catch (Exception closeException) {}
            }
        }
    }

    //TODO - synchronise on the db object, not on the context object
    @Override
    public void removeAll() {
        synchronized (context) {
            try {
                // Keys are collected first and deleted only after the iterator is closed, so the
                // scan never runs while entries are being removed.
                List<String> keyList = new ArrayList<>();
                db = DBFactory.open(context, "actions");
                KeyIterator keyIterator = db.allKeysIterator();
                try {
                    while (keyIterator.hasNext()) {
                        String key = keyIterator.next(1)[0];
                        keyList.add(key);
                    }
                } finally {
                    try {
                        keyIterator.close();
                    } catch (Exception e) {
                    }
                    for (String key : keyList) {
                        try {
                            // Each delete is tried on its own, so a failing key is logged and the
                            // remaining keys are still removed.
                            db.del(key);
                        } catch (Exception e) {
                            Log.e(TAG, "failed to remove key:" + key + " from actionsDB, ex:" + e.getMessage());
                        }
                    }
                    try {
                        db.close();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                // This catches any Exception, so a failure to open the store or to iterate is
                // logged rather than thrown.
                Log.e(TAG, "failed to remove all the objects from actionsDB, ex:" + e.getMessage());
            }
        }
    }

    @Override
    public void shutdown() {
        synchronized (context)
        {
            try {
                // db is null until the first method has opened the store; after that it is the
                // handle opened most recently.
                if (db != null)
                    db.close();
            } catch (SnappydbException e) {
                Log.e(TAG, "failed to close actions db, exception:" + e.getMessage());
            }
        }
    }
}
