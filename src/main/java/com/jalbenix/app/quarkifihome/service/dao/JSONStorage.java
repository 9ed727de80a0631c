/*
 * Declares a key-value store of org.json JSONObject values, with per-key set, get and remove and a
 * listing of all rows as JsonDBEntity.
 */
package com.jalbenix.app.quarkifihome.service.dao;

import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.JsonDBEntity;

import java.util.List;

import org.json.JSONObject;

public interface JSONStorage {
    void setStorage(String key, JSONObject value);

    JSONObject getStorage(String key);

    List<JsonDBEntity> getAllStorage();

    void removeStorage(String key);

    void shutdown();
}
