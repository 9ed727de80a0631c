/*
 * Serializable value object describing one operation on a device: the property, device and action
 * ids, a display name and the action string itself. Room builds it through the no-arg constructor,
 * because the full constructor is marked @Ignore. toString gives a bracketed one-line dump for
 * logging.
 */
package com.jalbenix.app.quarkifihome.service.model;

import androidx.room.Ignore;

import java.io.Serializable;

public class Action implements Serializable {

    /*
    * This is for Operations that can be performed on a device.
    * */

    private String propertyId;
    private String deviceId;
    private String actionId;
    private String actionName;
    private String action;

    /**
     * Every field starts as an empty string rather than null.
     */
    public Action(){
        this.propertyId = "";
        this.deviceId = "";
        this.actionId = "";
        this.actionName = "";
        this.action = "";
    }

    public String getAction() {
        return action;
    }

    public String getActionId() {
        return actionId;
    }

    public String getActionName() {
        return actionName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    /**
     * For example, ids p1, d1, a1 with name On and action 1 give "[propertyId=p1, deviceId=d1,
     * actionId=a1, actionName=On, action=1]".
     */
    @Override
    public String toString(){


        StringBuilder sbr = new StringBuilder();
        sbr.append("[propertyId="+this.propertyId);
        sbr.append(", deviceId="+this.deviceId);
        sbr.append(", actionId="+this.actionId);
        sbr.append(", actionName="+this.actionName);
        sbr.append(", action="+this.action);

        return sbr.toString()+"]";
    }

    @Ignore
    public Action(String propertyId, String deviceId, String actionId, String actionName, String action) {
        this.propertyId = propertyId;
        this.deviceId = deviceId;
        this.actionId = actionId;
        this.actionName = actionName;
        this.action = action;
    }

}
