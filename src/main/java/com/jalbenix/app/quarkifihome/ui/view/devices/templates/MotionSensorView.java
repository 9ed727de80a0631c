/*
 * Supplies no extra device info: getDeviceExtraInfo returns null and validateDeviceExtraInfo
 * returns false, with no layout or validators.
 */
package com.jalbenix.app.quarkifihome.ui.view.devices.templates;

import com.jalbenix.app.quarkifihome.ui.view.devices.intf.DeviceExtraView;

public class MotionSensorView implements DeviceExtraView {
    @Override
    public String getDeviceExtraInfo() {
        return null;
    }

    @Override
    public boolean validateDeviceExtraInfo() {
        return false;
    }
}
