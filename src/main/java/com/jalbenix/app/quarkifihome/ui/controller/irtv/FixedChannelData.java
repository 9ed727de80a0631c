/*
 * Supplies a list of channels, each represented as a Device.
 */
package com.jalbenix.app.quarkifihome.ui.controller.irtv;

import com.jalbenix.app.quarkifihome.service.model.Device;

import java.util.List;

public interface FixedChannelData {
    public List<Device> getChannels();
}
