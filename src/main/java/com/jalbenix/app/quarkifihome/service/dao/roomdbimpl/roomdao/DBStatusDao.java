/*
 * Declares Room access to DBStatus rows: lookup by key, listing, delete, update and
 * insert-or-replace.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.DBStatus;

import java.util.List;

@Dao
public interface DBStatusDao {
    /**
     * key is compared with LIKE and no wildcard, so matching is whole-string but ignores ASCII
     * case.
     */
    @Query("SELECT * FROM DBStatus where DBStatus.`key` LIKE :key")
    DBStatus getDBStatus(String key);

    @Query("SELECT * FROM DBStatus")
    List<DBStatus> getAllDBStatus();

    @Delete
    void removeDBStatus(DBStatus dbStatus);

    @Update
    void modifyDBStatus(DBStatus dbStatus);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addDBStatus(DBStatus dbStatus);

}
