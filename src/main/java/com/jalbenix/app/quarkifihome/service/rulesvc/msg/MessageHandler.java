/*
 * Queues device state changes for rule processing on one background thread. init must run first:
 * it builds the executor and registers a MessageListener with the DeviceBroadcaster, which feeds
 * handleMessage. Each handleMessage call wraps the change in a MessageTask and queues it, and fini
 * stops the executor.
 */
package com.jalbenix.app.quarkifihome.service.rulesvc.msg;

import android.util.Log;

import com.jalbenix.app.quarkifihome.service.broadcast.DeviceBroadcaster;
import com.jalbenix.app.quarkifihome.service.model.Device;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @description
 * A single instance class that acts as the primary entry point for client
 * servicing the message requests.
 */

public class MessageHandler {
    @SuppressWarnings("unused")
    private final static String className = MessageHandler.class.getName();
    static MessageHandler instance = new MessageHandler();
    private ThreadPoolExecutor executor = null;

    public static MessageHandler getInstance() {
        return instance;
    }

    public void fini() {
        if (null != executor)
            executor.shutdown();
    }

    public void handleMessage(Device device, String oldState, String newState) {
        MessageTask messageTask = new MessageTask(device, oldState, newState);
        // Throws if init has not run, since executor is still null. Once 1000 tasks are waiting,
        // the executor's default policy rejects any further one with an exception.
        executor.execute(messageTask);
    }

    public void init() {
        boolean isFair = false;
        int threadPoolSize = 1;
        BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(1000, isFair);
        executor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 1, TimeUnit.HOURS, queue);

        MessageListener listener = new MessageListener();
        DeviceBroadcaster.getInstance().addListener(listener);
        android.util.Log.d(className, "Successfully initialized message handler");
    }
}
