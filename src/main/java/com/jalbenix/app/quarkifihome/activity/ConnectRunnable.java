/*
 * Pushes the stored Wi-Fi credentials to a new device on a worker thread. If no key is stored, it
 * stops with a toast. Otherwise it reads the current SSID, takes a device id from it, and passes
 * the credentials to the shared discoverer together with a completion callback. A 15 s fallback
 * also finishes the attempt. The owner's finishing flag lets only the first of these two finishes
 * take effect.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.util.DeviceDiscoverer;

import java.util.StringTokenizer;

class ConnectRunnable implements Runnable {
    final ConnectClickListener listener;

    ConnectRunnable(ConnectClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        WiFiConnectionInfo wiFi = StorageHandler.getInstance().getWifiHandler().getWiFi();

        // A missing record, a null key and an empty key all stop here. The toast must be posted
        // because this code runs off the UI thread.
        if (wiFi == null || wiFi.getKey() == null || wiFi.getKey().isEmpty()) {
            listener.owner.runOnUiThread(new WifiNotConfiguredRunnable(this));
            return;
        }
        WifiManager manager = (WifiManager) listener.owner.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = "";
        if (manager != null) {
            WifiInfo info = manager.getConnectionInfo();
            if (info != null) {
                ssid = info.getSSID();
            }
        }
        // the device id is the second "_"-separated part of the SSID
        String devId = "";
        // Example: an SSID of A_B_C splits into A, B and C, so devId becomes B. An SSID without
        // "_" leaves devId empty.
        if (!ssid.isEmpty()) {
            StringTokenizer st = new StringTokenizer(ssid, "_");
            if (st.hasMoreTokens()) {
                st.nextToken();
            }
            if (st.hasMoreTokens()) {
                devId = st.nextToken();
            }
        }

        DeviceDiscoverer.getInstance().setActivity(listener.owner);
        listener.owner.progressView.finishConnection();
        DeviceDiscoverer.getInstance().setDview(listener.owner.progressView);
        // Clears the latch before the push, so a finish from an earlier attempt does not block
        // this attempt's result.
        listener.owner.finishing = false;
        DeviceDiscoverer.getInstance().pushWiFiCredentials(wiFi, ssid, new DeviceFinishCallback(this, devId));
        // Runs even if the device never calls back: after 15000 ms the fallback reports Success,
        // and finishOff then decides the outcome by polling storage.
        listener.owner.handler.postDelayed(new DelayedFinishRunnable(this, devId), 15000);

    }
}
