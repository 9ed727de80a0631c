/*
 * Limits background refresh to at most one start per 30 seconds. Each accepted call queues three
 * kinds of work through ActionExecutor: a token refresh, a multicast when at home, and a device
 * sync whose result can reset the limit. The single instance shares lastRefreshMillis across all
 * callers.
 */
package com.jalbenix.app.quarkifihome.util;

import com.jalbenix.app.quarkifihome.service.cloudsvc.DeviceSynchGetJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.notification.MonitorCommunicator;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;

public class RefreshHandler {

    private static final RefreshHandler         instance        = new RefreshHandler();
    private              long                   lastRefreshMillis   = 0;


    public static RefreshHandler getInstance() { return instance; }

    private RefreshHandler() {
    }

    public void refresh() {
        long newRefreshMillis = System.currentTimeMillis();

        // Because lastRefreshMillis starts at 0, the first call passes. A call arriving 20000 ms
        // after the last accepted one returns here.
        if ((newRefreshMillis - lastRefreshMillis) < 30000) {
            return;
        }

        this.lastRefreshMillis = newRefreshMillis;
        ActionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                GoogleLoginHandler.getInstance().refreshToken(false);
            }
        });

        if (WifiStateNotifier.getInstance().isAtAhome())
            ActionExecutor.execute(new Runnable() {
                @Override
                public void run() { MonitorCommunicator.getInstance().sendMulticast(); }

            });

        ActionExecutor.execute(new DeviceSynchGetJob(new SynchJobListener() {
            @Override
            public void synchStarted() {

            }

            @Override
            public void synchCompleted(SynchReport report) {
                if (report.getErrorCode() == 404) {
                    // A 404 sync report resets the limit, so the next refresh call runs at once
                    // instead of waiting 30 seconds.
                    lastRefreshMillis = 0;
                }
            }
        }));
    }
}
