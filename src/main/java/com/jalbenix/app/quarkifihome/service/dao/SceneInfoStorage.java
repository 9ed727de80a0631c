/*
 * Declares storage for Scene objects that are added under a property id but fetched and removed by
 * scene id, listed either as strings or as Scene objects.
 */
package com.jalbenix.app.quarkifihome.service.dao;

import com.jalbenix.app.quarkifihome.service.model.Scene;

import java.util.List;

public interface SceneInfoStorage {
    void addScene(String propertyId, Scene scene);

    Scene getScene(String sceneId);

    void removeScene(String sceneId);

    List<String> getScenes();

    void removeAll();

    List<String> getAllScenesInfo();

    List<Scene> getAllScenes();

    void shutdown();
}
