/*
 * Declares Room access to RemDevice rows: an insert that replaces on conflict, a delete by entity,
 * and a single-row lookup that matches its argument against deviceId with LIKE.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.jalbenix.app.quarkifihome.service.model.RemDevice;

@Dao
public interface RemDeviceDao {

    @Insert(onConflict = REPLACE)
    void setRemDevice(RemDevice rem);

    @Delete
    void removeRemDevice(RemDevice rem);

    @Query("SELECT * FROM RemDevice where RemDevice.deviceId LIKE :deviceId")
    RemDevice getRemDevice(String deviceId);
}
