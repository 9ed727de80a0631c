package com.jalbenix.app.quarkifihome.util;

/**
 * Callback that receives the result of a device call.
 */
public interface DeviceCallable {
    void finish(String result);
}
