/*
 * Static, process-wide holder for a list of scene devices and a single device; clear() empties the
 * list and nulls the device together.
 */
package com.jalbenix.app.quarkifihome.util;

import com.jalbenix.app.quarkifihome.service.model.Device;

import java.util.ArrayList;
import java.util.List;

public class SceneConfHolder {

    public static List<Device> sceneDevices = new ArrayList<>();
    public static Device device;

    public static void clear() {
        sceneDevices.clear();
        device = null;
    }
}
