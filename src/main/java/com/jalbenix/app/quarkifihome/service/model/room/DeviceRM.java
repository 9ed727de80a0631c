/*
 * Plain serializable pair of a device id and its Device; it carries no Room annotations, so it is
 * not a table of its own.
 */
package com.jalbenix.app.quarkifihome.service.model.room;

import com.jalbenix.app.quarkifihome.service.model.Device;

import java.io.Serializable;

public class DeviceRM implements Serializable {

    private String devId;
    private Device device;

    public DeviceRM() {
    }

    public String getDevId() {
        return devId;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setDevice(Device device) {
        this.device = device;
    }
}
