/*
 * Declares the Room data-access methods for EventRuleRM rows: insert or replace one rule, list all
 * rules or those for a property prefix, and update or delete lists of rules.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.jalbenix.app.quarkifihome.service.model.room.EventRuleRM;

import java.util.List;

@Dao
public interface EventRulesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addEventRule(EventRuleRM eventRuleRM);

    @Query("SELECT * FROM EventRuleRM")
    List<EventRuleRM> getAllEventRules();

    /**
     * The || '%' appends a wildcard, so passing "ab" matches every rule whose propertyId starts
     * with "ab".
     */
    @Query("SELECT * FROM EventRuleRM where EventRuleRM.propertyId LIKE :propId || '%'")
    List<EventRuleRM> getAllEventRules(String propId);

    @Update
    void updateEventRules(List<EventRuleRM> rules);

    @Delete
    void deleteEventRules(List<EventRuleRM> rules);
}
