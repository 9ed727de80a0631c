/*
 * Room table row that embeds a TimedRule's fields as columns, with a string primary key that
 * defaults to "" and an index on propId for queries by property. Room builds the embedded rule
 * through TimedRule's no-argument constructor.
 */
package com.jalbenix.app.quarkifihome.service.model.room;

import androidx.annotation.NonNull;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.jalbenix.app.quarkifihome.service.model.TimedRule;

import java.io.Serializable;

@Entity(indices = {@Index("propId")})
public class TimedRuleRM implements Serializable {

    @PrimaryKey @NonNull
    private String key = "";
    private String propId;
    @Embedded
    private TimedRule timedRule;

    public TimedRuleRM() {
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public String getPropId() {
        return propId;
    }

    public TimedRule getTimedRule() {
        return timedRule;
    }

    public void setKey(@NonNull String key) {
        this.key = key;
    }

    public void setPropId(String propId) {
        this.propId = propId;
    }

    public void setTimedRule(TimedRule timedRule) {
        this.timedRule = timedRule;
    }
}
