/*
 * Runs scheduled tasks on a shared background executor.
 */
package com.jalbenix.app.quarkifihome.service.rulesvc.timedrules;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TimeTriggerHandler {

    private static TimeTriggerHandler instance = new TimeTriggerHandler();
    private static ThreadPoolExecutor executor;

    private TimeTriggerHandler() {
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
        // With an unbounded queue a ThreadPoolExecutor never grows past its core size, so tasks
        // run one at a time in arrival order despite the maximum of 1000.
        executor = new ThreadPoolExecutor(1, 1000, 0L, TimeUnit.MILLISECONDS,
                workQueue);
    }

    public static TimeTriggerHandler getInstance() {
        return instance;
    }

    public void handleTrigger(ScheduledTask task) {
        executor.submit(task);
    }
}
