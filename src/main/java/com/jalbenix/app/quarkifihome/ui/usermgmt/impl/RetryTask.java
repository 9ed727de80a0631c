/*
 * Timer task that runs the handler's token refresh again, keeping the startup-notification flag of
 * the attempt that failed.
 */
package com.jalbenix.app.quarkifihome.ui.usermgmt.impl;

import java.util.TimerTask;

class RetryTask extends TimerTask {
    final TokenRefreshCallback callback;

    RetryTask(TokenRefreshCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.handler.refreshToken(callback.notifyStartup);
    }
}
