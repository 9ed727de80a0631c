/*
 * Per-device entry kept in SwitchStateMap.stateMap that records a switch request's progress type,
 * timestamp and connection progress dialog. Callers may update these through the setters while the
 * entry is pending. When run, it acts as the failure path: it dismisses the dialog, reports a
 * switch error for the device, and removes the device's map entry.
 */
package com.jalbenix.app.quarkifihome.service.network.controller;

import android.app.ProgressDialog;

import com.jalbenix.app.quarkifihome.ui.controller.roomlight.RoomLightsManager;

public class DeviceRegulator implements Runnable {

    private SwitchStateMap.ProgressType progressType;
    private String deviceId;
    long timestamp;
    private ProgressDialog connectionProgressDialog;

    public DeviceRegulator(SwitchStateMap.ProgressType prType, long timestamp, ProgressDialog connProgDialog
                            , String deviceId) {
        progressType = prType;
        this.timestamp = timestamp;
        this.connectionProgressDialog = connProgDialog;
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public SwitchStateMap.ProgressType getProgressType() {
        return progressType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ProgressDialog getmConnectionProgressDialog() {
        return connectionProgressDialog;
    }

    @Override
    public void run() {
        // A failure while dismissing, such as a null dialog, is caught and the reference cleared
        // so the remaining cleanup still happens.
        try {
            if (connectionProgressDialog.isShowing()) connectionProgressDialog.dismiss();
        } catch (Exception e) {
            connectionProgressDialog = null;
        }
        RoomLightsManager.getInstance().switchError(deviceId);
        // Removes whatever regulator is mapped under this device id, which need not be this
        // instance if the entry was replaced.
        SwitchStateMap.stateMap.remove(deviceId);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setProgressType(SwitchStateMap.ProgressType progressType) {
        this.progressType = progressType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setmConnectionProgressDialog(ProgressDialog progressDialog) {
        this.connectionProgressDialog = progressDialog;
    }
}
