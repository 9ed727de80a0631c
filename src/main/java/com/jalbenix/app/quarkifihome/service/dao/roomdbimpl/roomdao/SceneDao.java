/*
 * Declares Room access to SceneDetail rows, each pairing a sceneId with a device list: a save that
 * replaces on conflict, a delete, a read of every row, and a lookup of one row whose sceneId
 * matches the argument with LIKE.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.SceneDetail;

import java.util.List;

@Dao
public interface SceneDao {
    @Insert(onConflict = REPLACE)
    void setDevicesForScene(SceneDetail sceneDetail);

    @Delete
    void removeSceneDetail(SceneDetail sceneDetail);

    @Query("Select * from SceneDetail")
    List<SceneDetail> getAllSceneDetails();

    @Query("Select * from SceneDetail where SceneDetail.sceneId like :sceneId")
    SceneDetail getDevicesForScene(String sceneId);
}
