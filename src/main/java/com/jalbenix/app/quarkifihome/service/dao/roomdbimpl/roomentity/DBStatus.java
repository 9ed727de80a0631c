/*
 * Room entity holding one string value under a non-null string primary key, so there is one row
 * per key. With no explicit constructor, instances start empty and are filled through the setters.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity
public class DBStatus implements Serializable
{
    @PrimaryKey @NonNull
    private  String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
