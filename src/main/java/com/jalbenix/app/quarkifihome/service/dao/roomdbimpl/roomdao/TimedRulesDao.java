/*
 * Declares Room access to TimedRuleRM rows. It can read all of them, search by a prefix of propId
 * or key, insert with replace on conflict, and update or delete a list of them in one call.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.jalbenix.app.quarkifihome.service.model.room.TimedRuleRM;

import java.util.List;

@Dao
public interface TimedRulesDao {
    @Query("SELECT * FROM TimedRuleRM")
    List<TimedRuleRM> getAllTimedRules();

    /**
     * Adding '%' makes this a prefix match: "p1" finds propIds "p1" and "p12".
     */
    @Query("SELECT * FROM TimedRuleRM where TimedRuleRM.propId LIKE :propertyId || '%'")
    List<TimedRuleRM> getTimedRules(String propertyId);
    /**
     * key is quoted with backticks because KEY is an SQL keyword.
     */
    @Query("SELECT * FROM TimedRuleRM where TimedRuleRM.`key` LIKE :key || '%'")
    List<TimedRuleRM> getTimedRuleKeyStartWith(String key);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addTimedRule(TimedRuleRM timedRule);

    @Update
    void updateTimedRules(List<TimedRuleRM> timedRules);

    @Delete
    void deleteTimedRules(List<TimedRuleRM> timedRules);


}
