/*
 * Declares Room access to stored Property rows: an insert that replaces on conflict, a read of all
 * rows, and a single-row lookup whose argument is matched against the name column with LIKE.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.jalbenix.app.quarkifihome.service.model.Property;

import java.util.List;

@Dao
public interface PropertyDao {

    @Insert(onConflict = REPLACE)
    void setProperty(Property property);

    @Query("SELECT * FROM Property")
    List<Property> getAllProperty();

    @Query("SELECT * FROM Property where Property.name LIKE :propId")
    Property getProperty(String propId);
}
