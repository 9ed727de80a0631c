/*
 * Room table row that embeds an EventRule's fields as columns, keyed by a string and indexed on
 * propId for queries by property. The key starts as "" so the non-null primary key holds even
 * before setKey is called.
 */
package com.jalbenix.app.quarkifihome.service.model.room;

import androidx.annotation.NonNull;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.jalbenix.app.quarkifihome.service.model.EventRule;

import java.io.Serializable;

@Entity(indices = {@Index("propId")})
public class EventRuleRM implements Serializable {

    @PrimaryKey @NonNull
    private String key;
    private String propId;
    @Embedded
    private EventRule eventRule;

    public EventRuleRM() {
        key = "";
    }

    public EventRule getEventRule() {
        return eventRule;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public String getPropId() {
        return propId;
    }

    public void setEventRule(EventRule eventRule) {
        this.eventRule = eventRule;
    }

    public void setKey(@NonNull String key) {
        this.key = key;
    }

    public void setPropId(String propId) {
        this.propId = propId;
    }
}
