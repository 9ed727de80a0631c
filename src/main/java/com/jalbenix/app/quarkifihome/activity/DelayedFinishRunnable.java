/*
 * Posted on the activity's main-thread handler as the 15 s fallback. It moves the finish onto the
 * executor because finishOff sleeps and polls.
 */
package com.jalbenix.app.quarkifihome.activity;

import com.jalbenix.app.quarkifihome.util.ActionExecutor;

class DelayedFinishRunnable implements Runnable {
    final ConnectRunnable connect;
    final String deviceId;

    DelayedFinishRunnable(ConnectRunnable connect, String deviceId) {
        this.connect = connect;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        ActionExecutor.execute(new FinishSuccessRunnable(this));
    }
}
