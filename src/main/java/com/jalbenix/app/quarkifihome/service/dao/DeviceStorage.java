/*
 * Declares storage for Device objects, with add, modify and remove by whole object, lookup by
 * device id, and a full listing.
 */
package com.jalbenix.app.quarkifihome.service.dao;

import com.jalbenix.app.quarkifihome.service.model.Device;

import java.util.List;

public interface DeviceStorage {
    void addDevice(Device deviceInfo);

    Device getDevice(String deviceId);

    void removeDevice(Device deviceInfo);

    void modifyDevice(Device deviceInfo);

    List<Device> getDevices();

    void shutdown();

}
