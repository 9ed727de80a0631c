/*
 * Room entity pairing a property id, its primary key, with a sync flag. The field starts as
 * "home", but the only constructor always overwrites it with its argument.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity
public class AdvSetting implements Serializable
{
    @PrimaryKey @NonNull
    private String synchId = "home";

    private boolean  synch;

    public AdvSetting(String synchId, boolean synch)
    {
        this.synchId = synchId;
        this.synch = synch;
    }

    public String getSynchId() {
        return synchId;
    }

    public boolean isSynch() {
        return synch;
    }

    public void setSynch(boolean synch) {
        this.synch = synch;
    }

    public void setSynchId(String synchId) {
        this.synchId = synchId;
    }
}
