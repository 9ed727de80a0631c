package com.jalbenix.app.quarkifihome.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs background jobs (device calls, cloud sync, storage) off the UI thread. Jobs block and
 * sleep, so the pool grows as needed instead of running them one at a time.
 */
public class ActionExecutor {
    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
