/*
 * Room DAO for ActionRM rows. It replaces rows on key conflict when inserting, lists every row,
 * looks rows up by key prefix and action id, and deletes a list of rows.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.jalbenix.app.quarkifihome.service.model.room.ActionRM;

import java.util.List;

@Dao
public  interface ActionsDao {

    /**
     * A row with a conflicting primary key replaces the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
     void addActions(ActionRM action);

    /**
     * REPLACE overwrites any row with the same primary key, so existing actions are updated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void updateAction(List<ActionRM> actions);

    @Query("SELECT * FROM `ActionRM`")
    List<ActionRM> getAllActions();

    /**
     * The key argument is a prefix because the query appends '%', so "p1" matches any key starting
     * with "p1". The action id is also compared with LIKE, so % or _ inside it act as wildcards.
     */
    @Query("SELECT * FROM `ActionRM` where `ActionRM`.`key` LIKE :key  || '%' and `ActionRM`.actId LIKE :actionId")
    ActionRM getAction(String key, String actionId);

    /**
     * Uses the same key-prefix match, but the action ids must equal one of the listed values.
     */
    @Query("SELECT * FROM `ActionRM` where `ActionRM`.`key` LIKE :key  || '%' and `ActionRM`.actId IN (:actionIds)")
    List<ActionRM> getActions(String key,  List<String> actionIds);

    @Query("SELECT * FROM `ActionRM` where `ActionRM`.`key` LIKE :key || '%'")
     List<ActionRM> getActions(String key);

    /**
     * Room deletes the rows whose primary keys match the given entities.
     */
    @Delete
    public void deleteAction(List<ActionRM> actionList);
}
