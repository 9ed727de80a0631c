/*
 * Declares Room access to stored WiFi connection records: one query reads every row of the
 * WiFiConnectionInfo table, and one insert writes a record, replacing any row it conflicts with.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;

import java.util.List;

@Dao
public interface OperationStateDao {

    @Query("Select * from WiFiConnectionInfo")
    List<WiFiConnectionInfo> getWiFi();

    @Insert(onConflict = REPLACE)
    void setWifi(WiFiConnectionInfo wiFiConnectionInfo);
}
