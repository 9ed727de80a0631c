/*
 * Stores, for each scene name, the list of Device objects in the SnappyDB store "scenes", with
 * DeviceCache as a read-through mirror. getDevices answers from the cache when it holds a
 * non-empty list and otherwise reads the store. getScenes and setDevices fill the cache.
 * setDevices first makes sure the scene-info storage from StorageHandler holds a Scene for the
 * name, then writes the device list. Each store access locks on the Context and opens and closes
 * the store within the call.
 */
package com.jalbenix.app.quarkifihome.service.dao.snappyimpl;

import android.content.Context;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.SceneStorage;
import com.jalbenix.app.quarkifihome.service.dao.cache.DeviceCache;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.SceneDetail;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.List;

public class SnappySceneStorage implements SceneStorage
{
    /**
     * Lock object for every store access here; the db field below is shared state guarded by it.
     */
    private Context context;
    private DB db;

    public SnappySceneStorage(Context context) throws SnappydbException
    {
      this.context = context;
    }

    @Override
    public List<Device> getDevices(String sceneName)
    {
        // The cache is checked before taking the lock, so a cache hit never opens the store.
        List<Device> devicesFromCache = DeviceCache.getInstance().getSceneDevices(sceneName);
        // An empty cached list counts as a miss, so a scene whose devices are an empty list is
        // read from the store on every call.
        if(devicesFromCache != null && devicesFromCache.size() != 0) return devicesFromCache;

        ArrayList<Device> devices = null;
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "scenes");
                // The store returns a raw ArrayList, and the cast at the return does not check its
                // element type; this path does not fill the cache.
                devices = db.getObject(sceneName, ArrayList.class);
                db.close();
            }
            catch (SnappydbException e)
            {
                Log.e("Snappy Device DB", " Failed to get device" + e.getMessage());
                try {
                    db.close();
                } catch (SnappydbException e1) {

                }
                // A read failure gives null, not an empty list, so callers must handle null.
                return null;
            }
        }
        return (List<Device>)devices;
    }

    @Override
    public List<String> getScenes()
    {
        List<String> sceneNameList= new ArrayList<String>();
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "scenes");

                KeyIterator keys = db.allKeysIterator();

                try {
                    while (keys.hasNext()) {
                        String key = keys.next(1)[0];
                        ArrayList<Device> devices = db.getObject(key, ArrayList.class);
                        // Each scene's device list is put in the cache as the keys are walked, so
                        // later getDevices calls for these scenes can skip the store.
                        DeviceCache.getInstance().setSceneDevices(key, devices);
                        sceneNameList.add(key);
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
        return sceneNameList;
    }

    @Override
    public void setDevices(String sceneName, List<Device> devices)
    {
        // getScene looks only at the cache of the scene-info storage, so a scene that is stored
        // there but not cached also falls into the branch below.
        Scene scene = StorageHandler.getInstance().getSceneInfoStorage().getScene(sceneName);
        if(scene == null)
        {
            // The default Scene uses the scene name for both constructor arguments.
            scene = new Scene(sceneName, sceneName);
            // This runs before the context lock is taken here; addScene takes its own lock.
            StorageHandler.getInstance().getSceneInfoStorage().addScene(sceneName, scene);
        }

        synchronized (context) {
            try
            {
                db = DBFactory.open(context, "scenes");

                // Replaces any device list already stored under this scene name.
                db.put(sceneName, devices);

                // The cache is set after the put succeeds, so a failed write leaves the cached
                // list as it was.
                DeviceCache.getInstance().setSceneDevices(sceneName, devices);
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
    public void removeScene(String sceneName)
    {
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "scenes");
                db.del(sceneName);
                // Only the device list is removed; any Scene held by the scene-info storage for
                // this name is kept.
                DeviceCache.getInstance().removeSceneDevices(sceneName);
                db.close();
            }
            catch (SnappydbException e)
            {
                Log.e("Snappy Device DB", " Failed to remove device" + sceneName + e.getMessage());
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
                // Closes the last opened handle if any method has opened one.
                if (db != null) db.close();
            }
            catch (SnappydbException e1)
            {
                Log.e("Snappy Device DB", " Failed to close db device" + e1.getMessage());
            }
        }
    }

    @Override
    public List<SceneDetail> getAllSceneDetails()
    {
        // Builds a SceneDetail from each key and its stored list; unlike getScenes, this does not
        // fill the cache.
        List<SceneDetail> sceneDetails= new ArrayList<>();
        synchronized (context)
        {
            try
            {
                db = DBFactory.open(context, "scenes");

                KeyIterator keys = db.allKeysIterator();

                try {
                    while (keys.hasNext()) {
                        String key = keys.next(1)[0];
                        ArrayList<Device> devices = db.getObject(key, ArrayList.class);
                        sceneDetails.add(new SceneDetail(key, devices));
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
                    if (db != null) db.close();
                } catch (SnappydbException e1) {

                }
            }
        }
        return sceneDetails;
    }
}
