/*
 * Room entity that pairs a location id, which is the non-null primary key, with its location text.
 * Room builds rows through the public no-argument constructor and setters. The two-argument
 * constructor is marked @Ignore, so only code that creates instances directly uses it.
 */
package com.jalbenix.app.quarkifihome.service.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity
public class Location implements Serializable {
    @PrimaryKey
    @NonNull
    private String locationId;
    private String location;

    @Ignore
    public Location(String locationId, String location){
        this.locationId = locationId;
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public Location() {
    }
}
