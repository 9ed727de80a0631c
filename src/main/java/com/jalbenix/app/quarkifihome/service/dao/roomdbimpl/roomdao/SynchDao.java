/*
 * Declares Room access to SynchReportRM rows: a lookup by synchId using LIKE, an insert that
 * replaces on conflict, and a delete.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.jalbenix.app.quarkifihome.service.model.room.SynchReportRM;

@Dao
public interface SynchDao {
    @Query("Select * from SynchReportRM where SynchReportRM.synchId like :synchId")
    SynchReportRM getLastSynch(String synchId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void setLastSynch(SynchReportRM synch);

    @Delete
    void removeSynch(SynchReportRM synch);
}
