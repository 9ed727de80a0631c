package com.jalbenix.app.quarkifihome.ui.view.devices.intf;

/**
 * Implemented once per device type to supply and check that type's extra settings.
 */
public interface DeviceExtraView {
    // to read device extra info
    String getDeviceExtraInfo();

    // To validate
    boolean validateDeviceExtraInfo();
}
