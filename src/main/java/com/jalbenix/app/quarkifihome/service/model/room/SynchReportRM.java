/*
 * Room table row that embeds a SynchReport's fields as columns. Its primary key defaults to
 * "mysynch", so every row created without calling setSynchId shares that same key.
 */
package com.jalbenix.app.quarkifihome.service.model.room;

import androidx.annotation.NonNull;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.jalbenix.app.quarkifihome.service.model.SynchReport;

import java.io.Serializable;

@Entity
public class SynchReportRM implements Serializable {

    @PrimaryKey @NonNull
    private String synchId = "mysynch";
    @Embedded
    private SynchReport synchReport;

    public SynchReportRM() {
    }

    @NonNull
    public String getSynchId() {
        return synchId;
    }

    public SynchReport getSynchReport() {
        return synchReport;
    }

    public void setSynchId(@NonNull String synchId) {
        this.synchId = synchId;
    }

    public void setSynchReport(SynchReport synchReport) {
        this.synchReport = synchReport;
    }
}
