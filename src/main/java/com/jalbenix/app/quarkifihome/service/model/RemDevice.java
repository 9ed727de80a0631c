/*
 * Room entity that records a removed device by its non-null deviceId primary key, together with a
 * delTime value. delTime is 0 until setDelTime is called.
 */
package com.jalbenix.app.quarkifihome.service.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity
public class RemDevice implements Serializable {
    @PrimaryKey
    @NonNull
    private String deviceId;
    private long delTime;

    public long getDelTime() {
        return delTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDelTime(long delTime) {
        this.delTime = delTime;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
