/*
 * Holds one switch or dimmer in a room: its device, name, id, on/off text state, an integer value
 * and its kind. RoomState sorts its switches by the id, moves ids containing "dimmer" to the end
 * and removes switches by device id. The kind is fixed by the constructor, as no setter changes
 * it.
 */
package com.jalbenix.app.quarkifihome.ui.model.roomlight;

import java.io.Serializable;

public class SwitchState implements Serializable
{
    public enum SwitchType
    {
        SWITCH,
        DIMMER
    }
    private String switchName;
    /**
     * Has no access modifier, so classes in this package can read and write it directly as well as
     * through the accessors.
     */
    String deviceId;
    private String switchId;
    private String switchState;
    private int value;
    private SwitchType switchType;

    /**
     * Arguments run device id, name, id, state, value and type; name and id are both strings, so
     * swapping them compiles without error.
     */
    public SwitchState(String deviceId, String name, String id, String state, int value, SwitchType type)
    {
        this.deviceId = deviceId;
        switchName = name;
        switchId = id;
        switchState = state;
        this.value = value;
        switchType = type;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public String getSwitchId()
    {
        return switchId;
    }

    public String getSwitchName()
    {
        return switchName;
    }

    public String getSwitchState()
    {
        return switchState;
    }

    public SwitchType getSwitchType()
    {
        return switchType;
    }

    public int getValue()
    {
        return value;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public void setSwitchId(String switchId)
    {
        this.switchId = switchId;
    }

    public void setSwitchName(String switchName)
    {
        this.switchName = switchName;
    }

    public void setSwitchState(String switchState)
    {
        this.switchState = switchState;
    }

    public void setValue(int value)
    {
        this.value = value;
    }
}
