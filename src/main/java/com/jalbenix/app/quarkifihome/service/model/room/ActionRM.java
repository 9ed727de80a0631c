/*
 * Room table row wrapping an Action whose fields are embedded as columns of this table, stored
 * under a non-null string primary key. The actId column is indexed, which speeds queries that
 * filter on it.
 */
package com.jalbenix.app.quarkifihome.service.model.room;

import androidx.annotation.NonNull;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.jalbenix.app.quarkifihome.service.model.Action;

import java.io.Serializable;

@Entity(indices = {@Index("actId")})
public class ActionRM implements Serializable {

    @PrimaryKey
    @NonNull
    private String key;
    private String actId;
    @Embedded
    private Action action;

    public ActionRM() {
    }

    public String getActId() {
        return actId;
    }

    public Action getAction() {
        return action;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public void setActId(String actId) {
        this.actId = actId;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public void setKey(@NonNull String key) {
        this.key = key;
    }
}
