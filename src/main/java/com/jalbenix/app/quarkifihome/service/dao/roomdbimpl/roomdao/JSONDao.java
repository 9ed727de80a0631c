/*
 * Declares the Room operations on JsonDBEntity rows: insert-or-replace, list all, look up one row,
 * and delete one.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.JsonDBEntity;

import java.util.List;

@Dao
public interface JSONDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void setStorage(JsonDBEntity localStorage);

    @Query("Select * from JsonDBEntity")
    List<JsonDBEntity> getAllStorage();

    /**
     * :jsonId is matched as a LIKE pattern, and only a single row is returned.
     */
    @Query("Select * from JsonDBEntity where JsonDBEntity.jsonId like :jsonId")
    JsonDBEntity getStorage(String jsonId);

    @Delete
    void removeStorage(JsonDBEntity localStorage);

}
