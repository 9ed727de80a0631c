/*
 * Runs submitted tasks in order on a background thread. execute only adds a task to an unbounded
 * queue; nothing runs until pump starts a loop on the cached pool that takes tasks one at a time.
 * An exception thrown by a task is logged and the loop carries on, while an interrupt stops it.
 */
package com.jalbenix.app.quarkifihome.util;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class MessageExecutor {
    private static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    private static LinkedBlockingQueue<Runnable> mq = new LinkedBlockingQueue<>();
    private static boolean running = true;

    public static void execute(Runnable runnable) {
        enqueue(runnable);
    }

    /**
     * Each call starts another consumer loop, so with two calls tasks can run at the same time and
     * out of order.
     */
    public static void pump() {
        executor.execute(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        Runnable runnable = mq.take();
                        runnable.run();
                    } catch (InterruptedException ie) {
                        // This flag is shared by every loop, so any other pump loop stops after
                        // its next task.
                        running = false;
                    } catch (Exception e) {
                        Log.e("Message pump error", "error" + e.getMessage());
                    }
                }
            }
        });
    }

    private static void enqueue(Runnable runnable) {
        try {
            mq.put(runnable);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }
}
