/*
 * Stores Scene objects in the SnappyDB store "sceneinfos", keyed by scene name, and mirrors every
 * write, delete and full read into the DeviceCache singleton. Each data method locks on the
 * Context, opens the store, works, and closes it again. The db field keeps the last opened handle
 * so that shutdown can close it. getScene reads only the cache, so a scene is found there only
 * after addScene or getAllScenesInfo has put it in. Failures are logged and swallowed, and list
 * methods then return whatever they had gathered.
 */
package com.jalbenix.app.quarkifihome.service.dao.snappyimpl;

import android.content.Context;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.SceneInfoStorage;
import com.jalbenix.app.quarkifihome.service.dao.cache.DeviceCache;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.List;

public class SnappySceneInfoStorage implements SceneInfoStorage
{

    /**
     * Used as the lock object by every method here, so these calls are serialized with any other
     * code that synchronizes on the same Context instance.
     */
    private Context context;
    /**
     * Reassigned by each method when it opens the store; it is shared state, which is why every
     * access runs under the context lock.
     */
    private DB db;

    /**
     * Only keeps the Context; no store is opened until a method needs one.
     */
    public SnappySceneInfoStorage(Context context) throws SnappydbException
    {
      this.context = context;
    }

    @Override
    public void addScene(String sceneName, Scene scene)
    {
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "sceneinfos");

                // A put under an existing scene name replaces the stored Scene.
                db.put(sceneName, scene);
                // The cache is updated only after the put succeeds, so a failed put leaves the
                // cache unchanged.
                DeviceCache.getInstance().setSceneInfo(sceneName,scene);
                db.close();
            }
            catch (SnappydbException e)
            {
                // The caller gets no signal of the failure; the scene is simply not stored.
                Log.e("Snappy Location DB", " Failed to add location" + e.getMessage());
                try {
                    db.close();
                } catch (SnappydbException e1) {

                }
            }
        }
    }

    @Override
    public List<Scene> getAllScenes()
    {
        // Returned even when reading fails, holding any scenes read before the exception.
        List<Scene> scenes= new ArrayList<Scene>();
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "sceneinfos");

                KeyIterator keys = db.allKeysIterator();

                try {
                    while (keys.hasNext()) {
                        // next(1) returns an array of at most one key, and [0] takes it, so keys
                        // are read one at a time.
                        String key = keys.next(1)[0];
                        Scene scene = db.getObject(key, Scene.class);
                        scenes.add(scene);
                    }
                } finally {
                    // Runs before the outer catch, so the iterator and store are closed even when
                    // getObject throws partway through.
                    keys.close();
                    db.close();
                }
            }
            catch (SnappydbException e)
            {
                Log.e("Snappy Location DB", " Failed to get location" + e.getMessage());
                try {
                    if (db != null) db.close();
                } catch (SnappydbException e1) {

                }
            }
        }
        return scenes;
    }

    @Override
    public List<String> getAllScenesInfo()
    {
        // Collects each Scene's getScene() value rather than the store key, which may differ from
        // the key it was saved under.
        List<String> scenes= new ArrayList<String>();
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "sceneinfos");

                KeyIterator keys = db.allKeysIterator();

                try {
                    while (keys.hasNext()) {
                        String key = keys.next(1)[0];
                        Scene scene = db.getObject(key, Scene.class);
                        // This full read refreshes the cache for every stored scene, and that is
                        // how getScene can find scenes that were saved before the cache was
                        // filled.
                        DeviceCache.getInstance().setSceneInfo(key, scene);
                        scenes.add(scene.getScene());
                    }
                } finally {
                    keys.close();
                    db.close();
                }
            }
            catch (SnappydbException e)
            {
                Log.e("Snappy Location DB", " Failed to get location" + e.getMessage());
                try {
                    db.close();
                } catch (SnappydbException e1) {

                }
            }
        }
        return scenes;
    }

    @Override
    public Scene getScene(String sceneName)
    {
        Scene scene = null;
        // Consults only the cache, never the store, so it returns null for a scene that is stored
        // but not yet cached.
        scene = DeviceCache.getInstance().getSceneInfo(sceneName);
        return scene;
    }

    @Override
    public List<String> getScenes()
    {
        // Goes through getAllScenes, so, unlike getAllScenesInfo, this path reads the store
        // without touching the cache.
        List<Scene> scenes = getAllScenes();
        List<String> scenesName = new ArrayList<>();
        for(Scene scene: scenes)
        {
            scenesName.add(scene.getScene());
        }
        return scenesName;
    }

    @Override
    public void removeAll()
    {
        synchronized (context)
        {
            List<String> keysList = null;
            try
            {
                // Keys are gathered into a list first and deleted only after the iterator is
                // closed, so the store is not changed while it is being iterated.
                keysList= new ArrayList<String>();
                db = DBFactory.open(context, "sceneinfos");

                KeyIterator keys = db.allKeysIterator();

                try {
                    while (keys.hasNext()) {
                        String key = keys.next(1)[0];
                        keysList.add(key);
                    }
                } finally {
                    try
                    {
                        keys.close();

                        for(String keyToRemove : keysList)
                        {
                            db.del(keyToRemove);
                            // Each key's cache entry is dropped right after its store delete, so
                            // cache and store shrink together.
                            DeviceCache.getInstance().removeSceneInfo(keyToRemove);
                        }
                        db.close();
                    }
                    catch(Exception e){}
                }
            }
            catch (Exception e)
            {
                Log.e("Location removal", "failed to remove all the objects from location db, ex:" + e.getMessage());
            }
        }
    }

    @Override
    public void removeScene(String sceneName)
    {
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "sceneinfos");
                db.del(sceneName);
                // The cache entry is removed only after the store delete succeeds.
                DeviceCache.getInstance().removeSceneInfo(sceneName);
                db.close();
            }
            catch (SnappydbException e)
            {
                Log.e("Snappy Device DB", " Failed to remove device" + sceneName + e.getMessage());
                try {
                    db.close();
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
                // Closes whatever handle was last opened; db is null only if no method has opened
                // the store yet.
                if (db != null) db.close();
            }
            catch (SnappydbException e1)
            {
                Log.e("Snappy Device DB", " Failed to close db device" + e1.getMessage());
            }
        }
    }
}
