/*
 * Flips the blinking image once per call, showing the on image when the shared state is enabled
 * and the off image otherwise, then inverting the state.
 */
package com.jalbenix.app.quarkifihome.activity;

class BlinkRunnable implements Runnable {
    final ImageBlinkTask task;

    BlinkRunnable(ImageBlinkTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.state.isEnabled()) {
            task.imageView.setImageResource(task.owner.onImageRes);

            task.state.setEnabled(false);
        } else {
            task.imageView.setImageResource(task.owner.offImageRes);


            task.state.setEnabled(true);
        }
    }
}
