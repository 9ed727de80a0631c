/*
 * Persists the device list of each scene through the Room scene DAO from RoomDBManager, and keeps
 * the DeviceCache scene map in step with every read and write. Reads from the database refill the
 * cache. Writes go to the database first and then to the cache. Removal builds the row to delete
 * from the cached devices. The listing, removal and device writes lock on the shared Context
 * object, so they wait on one another only when they share that same instance.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl;

import android.content.Context;

import com.jalbenix.app.quarkifihome.service.dao.SceneStorage;
import com.jalbenix.app.quarkifihome.service.dao.cache.DeviceCache;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.SceneDetail;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Scene;

import java.util.ArrayList;
import java.util.List;

public class RoomSceneStorage implements SceneStorage {
    private Context context;
    public RoomSceneStorage(Context context) {
        this.context=context;
    }

    @Override
    public List<String> getScenes() {
        List<String> scenes = new ArrayList<>();
        // The database read and the cache refill share one lock, so removeScene or setDevices on
        // the same Context cannot run between them.
        synchronized (context) {
            List<SceneDetail> sceneDetails =  RoomDBManager.getInstance(context)
                    .db.sceneDao().getAllSceneDetails();
            for (SceneDetail sceneDetail  : sceneDetails) {
                DeviceCache.getInstance().setSceneDevices(sceneDetail.getSceneId(), sceneDetail.getDevices());
                scenes.add(sceneDetail.getSceneId());
            }
        }
        return scenes;
    }

    @Override
    public void removeScene(String sceneId) {
        synchronized (context) {
            List<Device> devices  = DeviceCache.getInstance().getSceneDevices(sceneId);
            // The row to delete is rebuilt from the scene id and the devices currently cached for
            // it.
            SceneDetail sceneDetail = new SceneDetail(sceneId,devices);
            RoomDBManager.getInstance(context)
                    .db.sceneDao().removeSceneDetail(sceneDetail);
            DeviceCache.getInstance().removeSceneDevices(sceneId);
        }
    }

    @Override
    public void setDevices(String sceneId, List<Device> devices) {

        // This lookup and insert run outside the lock. A new scene id such as "s1" first gets
        // Scene("s1","s1"), with the id used as both values.
        if(RoomDBManager.getInstance(context).getRoomSceneInfoStorage().getScene(sceneId) == null) {
            Scene sc = new Scene(sceneId,sceneId);
            RoomDBManager.getInstance(context).getRoomSceneInfoStorage().addScene(sceneId,sc);
        }
        synchronized (context) {
            SceneDetail sceneDetail = new SceneDetail(sceneId,devices);
            RoomDBManager.getInstance(context)
                    .db.sceneDao().setDevicesForScene(sceneDetail);
            DeviceCache.getInstance().setSceneDevices(sceneId, devices);
        }
    }

    @Override
    public List<Device> getDevices(String sceneId) {
        SceneDetail sceneDetail = RoomDBManager.getInstance(context).db.sceneDao().getDevicesForScene(sceneId);
        // A scene with no stored row gives null rather than an empty list, and the cache is left
        // untouched.
        if(sceneDetail == null) return null;
        DeviceCache.getInstance().setSceneDevices(sceneDetail.getSceneId(),sceneDetail.getDevices());
        return sceneDetail.getDevices();
    }

    @Override
    public void shutdown() {

    }

    @Override
    public List<SceneDetail> getAllSceneDetails() {
        // Returns the raw rows without refreshing the cache, unlike getScenes.
        return  RoomDBManager.getInstance(context)
                .db.sceneDao().getAllSceneDetails();
    }
}
