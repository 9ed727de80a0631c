package com.jalbenix.app.quarkifihome.ui.usermgmt.impl;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GetTokenResult;
import com.jalbenix.app.quarkifihome.ui.controller.login.StartupSetup;

import java.util.Timer;

/**
 * Handles one ID-token fetch; on failure it schedules another refreshToken through RetryTask,
 * keeping notifyStartup.
 */
class TokenRefreshCallback implements OnCompleteListener<GetTokenResult> {
    private static final String TAG = "SignInActivity";
    final GoogleLoginHandler handler;
    final  boolean notifyStartup;

    TokenRefreshCallback(GoogleLoginHandler handler, boolean notifyStartup) {
        this.handler = handler;
        this.notifyStartup = notifyStartup;
    }

    @Override
    public void onComplete(@NonNull Task<GetTokenResult> task) {
        if (task.isSuccessful()) {
            handler.token = task.getResult().getToken();
            Log.e(TAG, "Got token");
            handler.retryCount = 0; //reset retries
            if (notifyStartup) {
                StartupSetup.getInstance().postTokenGeneration();
            }
        } else {
            Log.e(TAG, "Could not Got token " + task.getException().getLocalizedMessage());

            // retry after a short delay, up to maxRetries times
            if (handler.retryCount++ < handler.maxRetries) {
                Log.e(TAG, "Could not Got token retrying attempt no " + handler.retryCount);
                // One daemon timer, made once, runs every retry: no thread is left per retry,
                // and a retry pending for another refresh (one that notifies startup) is kept.
                synchronized (handler) {
                    if (handler.retryTimer == null) {
                        handler.retryTimer = new Timer(true);
                    }
                }
                handler.retryTimer.schedule(new RetryTask(this), 2000);
            } else {
                handler.retryCount = 0;
            }
        }

    }
}
