/*
 * Returns the shared counter's current value and then increments it, so the first call gives 0.
 */
package com.jalbenix.app.quarkifihome.service.rulesvc.util;

public class SerialNumberGenerator {
    static Integer counter = 0;

    public static int getSerialNumber() {
        synchronized (counter) {
            int ret_cnt = counter;
            counter++;
            return ret_cnt;
        }
    }
}
