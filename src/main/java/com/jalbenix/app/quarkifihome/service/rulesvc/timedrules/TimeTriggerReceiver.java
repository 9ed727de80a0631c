/*
 * Receives the scheduling broadcast, reads its key extra and hands a ScheduledTask for that key to
 * TimeTriggerHandler.
 */
package com.jalbenix.app.quarkifihome.service.rulesvc.timedrules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TimeTriggerReceiver extends BroadcastReceiver {
    private static final String logTag = TimeTriggerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String key = intent.getStringExtra("key");
            Log.d(logTag, "onReceive(), key:" + key);
            // The task runs on the executor thread, so onReceive returns at once. A missing extra
            // gives a null key, which ScheduledTask catches and logs.
            ScheduledTask scheduledTask = new ScheduledTask(key);
            TimeTriggerHandler.getInstance().handleTrigger(scheduledTask);
        } catch (Exception e) {
            Log.e(logTag, "Caught exception in onReceive(...), exception:" + e.getMessage());
        }
    }
}
