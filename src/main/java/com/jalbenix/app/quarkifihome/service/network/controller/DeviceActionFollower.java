/*
 * Runnable that, when run, closes the given progress dialog if it is showing, reports a switch
 * error for the device, and drops the device's entry from SwitchStateMap.
 */
package com.jalbenix.app.quarkifihome.service.network.controller;

import android.app.ProgressDialog;

import com.jalbenix.app.quarkifihome.ui.controller.roomlight.RoomLightsManager;

public class DeviceActionFollower implements Runnable {

    private ProgressDialog progressDialog;
    private String deviceId;

    public DeviceActionFollower(ProgressDialog progressDialog, String deviceId) {
        this.progressDialog = progressDialog;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        // Any exception from the dialog is swallowed and the reference dropped, so the error
        // report and map cleanup below still run.
        try {
            if (progressDialog.isShowing()) progressDialog.dismiss();
        } catch (Exception e) {
            progressDialog = null;
        }
        RoomLightsManager.getInstance().switchError(deviceId);
        SwitchStateMap.stateMap.remove(deviceId);
    }

}
