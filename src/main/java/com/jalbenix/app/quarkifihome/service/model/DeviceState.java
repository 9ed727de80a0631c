/*
 * Holds two thread-safe maps, string metadata and object-valued state, and returns them live so
 * callers can edit them in place. Both are ConcurrentHashMaps, so a null key or value throws
 * NullPointerException.
 */
package com.jalbenix.app.quarkifihome.service.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceState {
    Map<String,String> metaInfo = new ConcurrentHashMap<>();
    Map<String,Object> stateInfo = new ConcurrentHashMap<>();

    public Map<String, String> getMetaInfo() {
        return metaInfo;
    }

    public Map<String, Object> getStateInfo() {
        return stateInfo;
    }
}
