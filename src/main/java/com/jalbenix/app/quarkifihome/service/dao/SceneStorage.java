/*
 * Declares storage that maps a string key to a list of Device objects, with scene removal by id
 * and listings as strings and as SceneDetail rows.
 */
package com.jalbenix.app.quarkifihome.service.dao;

import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.SceneDetail;
import com.jalbenix.app.quarkifihome.service.model.Device;

import java.util.List;

public interface SceneStorage {
    List<Device> getDevices(String key);

    void setDevices(String key, List<Device> value);

    void removeScene(String sceneId);

    List<String> getScenes();

    List<SceneDetail> getAllSceneDetails();

    void shutdown();
}
