/*
 * Saves and loads JSONObject values under string keys as JsonDBEntity rows in the shared Room
 * database. getStorage unwraps the object from its row. removeStorage looks the row up before
 * deleting it, since the DAO deletes by entity.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl;

import android.content.Context;

import com.jalbenix.app.quarkifihome.service.dao.JSONStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.JsonDBEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RoomJSONStorage implements JSONStorage {
  private Context context;
  public RoomJSONStorage(Context context){
    this.context = context;
  }
  @Override
  public void setStorage(String key, JSONObject storage) {
    JsonDBEntity dbEntity = new JsonDBEntity(key,storage);
    RoomDBManager.getInstance(context).db.jsonDao().setStorage(dbEntity);
  }

  @Override
  public JSONObject getStorage(String key) {
    JsonDBEntity dbEntity = RoomDBManager.getInstance(context).db.jsonDao().getStorage(key);
    // A missing key returns null rather than an empty object.
    if(dbEntity != null) return dbEntity.getJsonObject();
    return null;
  }

  @Override
  public List<JsonDBEntity> getAllStorage() {
    List<JsonDBEntity> allJsons = new ArrayList<>();
    // Returns the DAO's list of entities as is, without unwrapping them into JSONObjects.
    return RoomDBManager.getInstance(context).db.jsonDao().getAllStorage();
  }

  @Override
  public void removeStorage(String key) {
    JsonDBEntity dbEntity = RoomDBManager.getInstance(context).db.jsonDao().getStorage(key);
    RoomDBManager.getInstance(context).db.jsonDao().removeStorage(dbEntity);
  }

  @Override
  public void shutdown() {

  }
}
