/*
 * Mutable record of one device operation, holding timing, device identity and state-change fields
 * that are filled in through setters. getJSON is its only logic: it copies each field into a
 * JSONObject under a key equal to the field name. Anything reading that JSON therefore depends on
 * these exact key strings.
 */
package com.jalbenix.app.quarkifihome.service.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OperationState {

    private long startts;
    private long endts;
    private String deviceId;
    private String subDeviceId;
    private boolean connectionState;
    private String oldState;
    private String newState;
    private String lastModifiedBy;

    public String getDeviceId() {
        return deviceId;
    }

    public long getEndts() {
        return endts;
    }

    /**
     * If a put throws JSONException, the remaining puts are skipped and the partly filled object
     * is still returned. With org.json, putting a null value removes the key, so ids or states
     * never set are missing from the output rather than stored as null.
     */
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("startts", startts);
            json.put("endts", endts);
            json.put("deviceId", deviceId);
            json.put("subDeviceId", subDeviceId);
            json.put("connectionState", connectionState);
            json.put("oldState", oldState);
            json.put("newState", newState);
            json.put("lastModifiedBy", lastModifiedBy);
        }catch (JSONException e){

        }
        return json;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public String getNewState() {
        return newState;
    }

    public String getOldState() {
        return oldState;
    }

    public long getStartts() {
        return startts;
    }

    public String getSubDeviceId() {
        return subDeviceId;
    }

    public boolean isConnectionState() {
        return connectionState;
    }

    public void setConnectionState(boolean connectionState) {
        this.connectionState = connectionState;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEndts(long endts) {
        this.endts = endts;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public void setNewState(String newState) {
        this.newState = newState;
    }

    public void setOldState(String oldState) {
        this.oldState = oldState;
    }

    public void setStartts(long startts) {
        this.startts = startts;
    }

    public void setSubDeviceId(String subDeviceId) {
        this.subDeviceId = subDeviceId;
    }
}
