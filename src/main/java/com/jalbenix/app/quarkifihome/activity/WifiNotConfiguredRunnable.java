/*
 * Posted by ConnectRunnable to the UI thread when no Wi-Fi key is stored. It shows a long toast on
 * the setup screen.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.widget.Toast;

class WifiNotConfiguredRunnable implements Runnable {
    final ConnectRunnable connect;

    WifiNotConfiguredRunnable(ConnectRunnable connect) {
        this.connect = connect;
    }

    @Override
    public void run() {
        Toast.makeText(connect.listener.owner, "Wifi Configuration not done. Please check", Toast.LENGTH_LONG).show();
    }
}
