/*
 * Keeps Scene records in the Room database with a copy in DeviceCache, and returns them either as
 * Scene objects or as their JSON strings. Adding and removing lock on the shared Context, so their
 * database and cache steps do not interleave with other code holding that lock. getScene reads
 * only the cache, and getAllScenesInfo refreshes the cache from stored scenes. getAllScenes and
 * getScenes go straight to the database.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl;

import android.content.Context;

import com.jalbenix.app.quarkifihome.service.dao.SceneInfoStorage;
import com.jalbenix.app.quarkifihome.service.dao.cache.DeviceCache;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.SceneDetail;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Scene;

import java.util.ArrayList;
import java.util.List;

public class RoomSceneInfoStorage implements SceneInfoStorage {
  private Context context;

  public RoomSceneInfoStorage(Context context){
    this.context = context;
  }

  @Override
  public void addScene(String sceneId, Scene scene) {
    // Locking on context serializes this with removeScene and with any other code synchronized on
    // the same Context object.
    synchronized (context){
      RoomDBManager.getInstance(context).db.sceneInfoDao().addScene(scene);
      DeviceCache.getInstance().setSceneInfo(sceneId,scene);
    }

  }

  @Override
  public List<Scene> getAllScenes() {
    return RoomDBManager.getInstance(context).db.sceneInfoDao().getAllScenesInfo();
  }

  @Override
  public List<String> getAllScenesInfo() {
    List<String> sceneJSONS = new ArrayList<>();
    List<Scene> scenes = RoomDBManager.getInstance(context).db.sceneInfoDao().getAllScenesInfo();
    // Besides collecting each scene's JSON text, this loop reloads every stored scene into the
    // cache.
    for(Scene scene : scenes){
      sceneJSONS.add(scene.getScene());
      DeviceCache.getInstance().setSceneInfo(scene.getSceneId(),scene);
    }
    return sceneJSONS;
  }

  @Override
  public Scene getScene(String sceneId) {

    // Reads the cache only, without querying the database.
    return DeviceCache.getInstance().getSceneInfo(sceneId);
  }

  @Override
  public List<String> getScenes() {
    // Goes through getAllScenes, so unlike getAllScenesInfo it leaves the cache unchanged.
    List<Scene> scenes = getAllScenes();
    List<String> sceneJsons = new ArrayList<>();
    for(Scene scene : scenes){
      sceneJsons.add(scene.getScene());
    }
    return sceneJsons;
  }

  @Override
  public void removeAll() {

  }

  @Override
  public void removeScene(String sceneId) {
    synchronized (context){
      // The entity passed to the database delete comes from the cache, not from the database.
      Scene scene = DeviceCache.getInstance().getSceneInfo(sceneId);
      RoomDBManager.getInstance(context).db.sceneInfoDao().removeScene(scene);
      List<Device> devList = DeviceCache.getInstance().getSceneDevices(sceneId);
      // Scene details are deleted only when the cache lists at least one device for the scene;
      // with none, the detail call is skipped.
      if(devList.size() > 0){
        SceneDetail sceneDetail = new SceneDetail(sceneId,devList);
        RoomDBManager.getInstance(context).db.sceneDao().removeSceneDetail(sceneDetail);
      }
      // The cache entry is dropped last, after it has served both database deletes.
      DeviceCache.getInstance().removeSceneInfo(sceneId);
    }
  }

  @Override
  public void shutdown() {

  }

}
