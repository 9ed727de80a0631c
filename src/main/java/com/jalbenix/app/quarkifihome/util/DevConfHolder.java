package com.jalbenix.app.quarkifihome.util;

/**
 * Holds device-configuration flags shared between screens.
 */
public class DevConfHolder {
    /** Set when the device list should run a new discovery the next time it resumes. */
    public static boolean toSearch;
}
