/*
 * Declares Room access for Scene objects: an insert that replaces on conflict, a delete, and a
 * read of every row of the SceneInfo table, mapped to Scene.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.jalbenix.app.quarkifihome.service.model.Scene;

import java.util.List;

@Dao
public interface SceneInfoDao {
    @Insert(onConflict = REPLACE)
    void addScene(Scene sceneDetail);

    @Delete
    void removeScene(Scene sceneDetail);

    @Query("Select * from SceneInfo")
    List<Scene> getAllScenesInfo();
}
