/*
 * Room entity for the SceneDetail table, mapping a scene id primary key to a list of Device
 * objects. The constructor assigns the caller's list reference, so later changes the caller makes
 * to that list show in the entity.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.jalbenix.app.quarkifihome.service.model.Device;

import java.io.Serializable;
import java.util.List;

@Entity(tableName = "SceneDetail")
public class SceneDetail implements Serializable
{
    @PrimaryKey @NonNull
    private String sceneId;
    private List<Device> devices;

    public  SceneDetail(String sceneId, List<Device> devices)
    {
        this.sceneId = sceneId;
        this.devices = devices;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public String getSceneId() {
        return sceneId;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }
}
