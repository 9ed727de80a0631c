/*
 * Callback that receives the matching SSIDs from a Wi-Fi scan.
 */
package com.jalbenix.app.quarkifihome.util;

import java.util.List;

public interface DeviceExtractor {

    public void devicesIdentified(List<String> ssids);

}
