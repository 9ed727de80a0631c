/*
 * A device view whose getDeviceExtraInfo returns null and whose validateDeviceExtraInfo always
 * returns false.
 */
package com.jalbenix.app.quarkifihome.ui.view.devices.templates;

import com.jalbenix.app.quarkifihome.ui.view.devices.intf.DeviceExtraView;

public class SwitchMod8HView implements DeviceExtraView {
    @Override
    public String getDeviceExtraInfo() {
        return null;
    }

    @Override
    public boolean validateDeviceExtraInfo() {
        return false;
    }
}
