/*
 * Wrapper exposing a string-to-string map; the package-private field has no initializer here, so
 * getStateInfo returns null until it is assigned.
 */
package com.jalbenix.app.quarkifihome.service.model;

import java.util.Map;

public class DeviceInfo {
    Map<String,String> stateInfo;

    public Map<String, String> getStateInfo() {
        return stateInfo;
    }
}
