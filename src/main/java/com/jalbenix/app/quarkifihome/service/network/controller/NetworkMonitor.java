/*
 * Background thread that checks every 10 seconds for devices still marked connected but silent for
 * more than TIMEOUT. For such a device, when the phone is on the home network and no check ran in
 * the last two minutes, it runs a device synch job. If that job reports error code 404, it marks
 * the device disconnected, saves it and notifies connection listeners. It runs until stopMonitor
 * is called or the thread is interrupted.
 */
package com.jalbenix.app.quarkifihome.service.network.controller;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.cloudsvc.DeviceSynchGetJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;

import java.util.Iterator;
import java.util.List;

public class NetworkMonitor extends Thread {

    /**
     * 180 000 ms, three minutes without an alive signal before a connected device is checked.
     */
    public static final long TIMEOUT = 180 * 1000l;
    /**
     * Volatile so that a stopMonitor call from another thread is seen by the loop; the loop
     * notices only after its current sleep, up to 10 seconds later.
     */
    private volatile boolean stopped = false; // stops monitoring if set to true
    /**
     * Shared by all devices, so at most one synch job starts per two minutes in total. Example: if
     * two devices go stale in the same pass, the first starts a job and sets this time, and the
     * second fails the two-minute check until a later pass.
     */
    private long lastSynchTime = 0;

    @Override
    public void run() {
        try {
            while (! stopped) {
                List<Device> devices = DeviceStore.getInstance().getAllDevices();
                if (devices.size() > 0) {
                    for (Iterator<Device> iter = devices.iterator(); iter.hasNext(); ) {
                        final Device device = iter.next();
                        if (device.isConnectionState()
                                && ((System.currentTimeMillis() - device.getLastAlive()) > TIMEOUT)) {
                            if (WifiStateNotifier.getInstance().isAtAhome()
                                    && (System.currentTimeMillis() - lastSynchTime) > 2 * 60 * 1000l) {
                                lastSynchTime = System.currentTimeMillis();
                                // The job itself receives no device; the listener captures the
                                // device that triggered it and applies a 404 outcome to that
                                // device.
                                ActionExecutor.execute(new DeviceSynchGetJob(new SynchJobListener() {

                                    @Override
                                    public void synchCompleted(SynchReport report) {
                                        if (report.getErrorCode() == 404) {
                                            device.setConnectionState(false);
                                            StorageHandler.getInstance().getDeviceStorage().
                                                    modifyDevice(device);
                                            DeviceStore.getInstance().fireDeviceConnectionListeners(
                                                    device, false);
                                            Log.e("monitor"
                                                , "Checking for device condition met fired"
                                                        + device.getDeviceId()
                                                        + "- " + device.getLastAlive());
                                        }
                                    }

                                    @Override
                                    public void synchStarted() {
                                    }
                                }));
                            }
                        }
                    }
                }
                Thread.sleep(10 * 1000);  // check every 10 seconds
            }
        } catch (InterruptedException e) {
            // The interrupt is caught outside the loop, so an interrupt during sleep ends
            // monitoring for good.
            e.printStackTrace();
        }

    }

    public void stopMonitor() {
        stopped = true;
    }

}
