/*
 * Declares Room operations on Location rows: insert-or-replace one, read all, and delete a list by
 * primary key.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.jalbenix.app.quarkifihome.service.model.Location;

import java.util.List;

@Dao
public interface LocationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addLocation(Location location);

    @Query("Select * from Location")
    List<Location> getLocations();

    @Delete
    void removeAll(List<Location> locations);

}
