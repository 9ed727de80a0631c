/*
 * Declares Room access to AdvSetting rows keyed by synchId: upsert, lookup by synchId, listing all
 * rows, and deletion.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.AdvSetting;

import java.util.List;

@Dao
public interface AdvSynchDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void setSynchType(AdvSetting advSetting);

    /**
     * LIKE without a wildcard compares the whole synchId but ignores ASCII case.
     */
    @Query("Select * from AdvSetting where AdvSetting.synchId like :synchId")
    AdvSetting getSynchType(String synchId);

    @Query("Select * from AdvSetting")
    List<AdvSetting> getAllSynchType();

    @Delete
    void removeSynchType(AdvSetting advSetting);
}
