/*
 * Room DAO for Device rows; Room supplies the implementation, and an insert replaces any row with
 * the same primary key.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.jalbenix.app.quarkifihome.service.model.Device;

import java.util.List;

@Dao
public interface DeviceDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addDevice(Device device);

    @Delete
    void removeDevice(Device device);

    @Update
    void modifyDevice(Device device);

    /**
     * LIKE makes % and _ wildcards and ignores ASCII case; Room returns the first match, or null
     * when none matches.
     */
    @Query("SELECT * FROM Device where Device.deviceId LIKE :deviceId")
    Device getDevice(String deviceId);

    @Query("SELECT * FROM Device")
    List<Device> getDevices();
}
