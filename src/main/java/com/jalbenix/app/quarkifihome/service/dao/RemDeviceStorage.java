/*
 * Declares a key-value store of RemDevice objects with per-key set, get and remove.
 */
package com.jalbenix.app.quarkifihome.service.dao;

import com.jalbenix.app.quarkifihome.service.model.RemDevice;

public interface RemDeviceStorage {
    void setRemDevice(String key, RemDevice value);

    RemDevice getRemDevice(String key);

    void removeRemDevice(String key);

    void shutdown();
}
