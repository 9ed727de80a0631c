package com.jalbenix.app.quarkifihome.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queue for cloud synch work: jobs run one at a time, in the order they were submitted.
 */
public class CloudQueueExecutor {
    public static ExecutorService executor = Executors.newSingleThreadExecutor();
}
