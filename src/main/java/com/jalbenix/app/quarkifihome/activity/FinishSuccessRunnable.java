/*
 * Background half of the 15 s fallback. It reports Success for the parsed id and leaves finishOff
 * to confirm the device in storage.
 */
package com.jalbenix.app.quarkifihome.activity;

class FinishSuccessRunnable implements Runnable {
    final DelayedFinishRunnable delayed;

    FinishSuccessRunnable(DelayedFinishRunnable delayed) {
        this.delayed = delayed;
    }

    @Override
    public void run() {
        delayed.connect.listener.owner.finishOff("Success", delayed.deviceId);
    }
}
