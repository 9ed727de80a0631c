/*
 * Base holder for rule views. Subclasses read name and enabled directly because they are protected
 * and have no accessors, while deviceId and switchId go through getters and setters.
 */
package com.jalbenix.app.quarkifihome.ui.model.rule;

public class RuleView {
    protected String name;
    protected boolean enabled;
    private String deviceId;
    private String switchId;

    public String getDeviceId() {
        return deviceId;
    }

    public String getSwitchId() {
        return switchId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSwitchId(String switchId) {
        this.switchId = switchId;
    }
}
