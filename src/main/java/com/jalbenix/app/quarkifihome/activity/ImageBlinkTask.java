/*
 * Timer task fired every 200 ms by the first setup screen. Timer tasks run on the timer's own
 * thread, so the image swap is posted to the UI thread.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.widget.ImageView;

import java.util.TimerTask;

class ImageBlinkTask extends TimerTask {
    final ManualDeviceStepOne owner;
    final ManualDeviceStepOne.BlinkState state;
    final ImageView imageView;

    ImageBlinkTask(ManualDeviceStepOne owner, ManualDeviceStepOne.BlinkState state, ImageView imageView) {
        this.owner = owner;
        this.state = state;
        this.imageView = imageView;
    }

    @Override
    public void run() {
        owner.runOnUiThread(new BlinkRunnable(this));
    }
}
