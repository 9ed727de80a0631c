/*
 * Room data-access interface that lists every stored WiFiConnectionInfo record, saves one and
 * deletes one.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;

import java.util.List;

@Dao
public interface WifiDao {

    @Query("Select * from WiFiConnectionInfo")
    List<WiFiConnectionInfo> getAllWiFi();

    /**
     * REPLACE overwrites an existing row with a clashing key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void setWifi(WiFiConnectionInfo device);

    @Delete
    void removeWifi(WiFiConnectionInfo device);
}
