/*
 * Room entity that keeps a JSONObject under a non-null string id. Room builds instances with the
 * empty constructor, because the two-argument one is marked @Ignore; callers use that one to build
 * an entity in a single step.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import org.json.JSONObject;

@Entity
public class JsonDBEntity {
    @PrimaryKey @NonNull
    private String jsonId;
    private JSONObject jsonObject;

    public JsonDBEntity(){

    }

    @Ignore
    public JsonDBEntity(@NonNull String jsonId, JSONObject jsonObject){
        this.jsonId = jsonId;
        this.jsonObject = jsonObject;
    }

    @NonNull
    public String getJsonId() {
        return jsonId;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonId(@NonNull String jsonId) {
        this.jsonId = jsonId;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
