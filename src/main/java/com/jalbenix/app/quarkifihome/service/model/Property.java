/*
 * Room entity for a property whose primary key is name, not propertyId. Two rows with the same
 * name therefore collide even if their propertyId differs. Most fields start with fixed defaults,
 * while ccs and propertyId start null. Setting propertyId also passes the value to the
 * RuleSvcManager singleton, so this setter changes state outside the object.
 */
package com.jalbenix.app.quarkifihome.service.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.jalbenix.app.quarkifihome.service.gateway.RuleSvcManager;

import java.io.Serializable;

@Entity
public class Property implements Serializable {
    /**
     * Not part of the key, and null until setPropertyId is called.
     */
    private String propertyId;
    @PrimaryKey
    @NonNull
    private String name = "myhome";
    private String address = "Bangalore";
    private String type = "3bhk";
    private String ccs;
    private String longitude = "1";
    private String latitude = "1";
    private String parentPropertyId = "p";
    private String ownerId = "local";

    public String getAddress() {
        return address;
    }

    public String getCcs() {
        return ccs;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getParentPropertyId() {
        return parentPropertyId;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public String getType() {
        return type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCcs(String ccs) {
        this.ccs = ccs;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setParentPropertyId(String parentPropertyId) {
        this.parentPropertyId = parentPropertyId;
    }

    /**
     * Each call forwards the id to RuleSvcManager.setPropId. That includes calls Room makes
     * through this setter when it fills a loaded row, since the field is private.
     */
    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
        RuleSvcManager.getInstance().setPropId(propertyId);
    }

    public void setType(String type) {
        this.type = type;
    }
}
