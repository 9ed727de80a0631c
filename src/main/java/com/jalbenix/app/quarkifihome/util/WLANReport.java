/*
 * Process-wide singleton holding one ConcurrentHashMap from string keys to long timestamps;
 * callers read and write the live map directly.
 */
package com.jalbenix.app.quarkifihome.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WLANReport {

    private Map<String, Long> timestamps;
    private static final WLANReport instance = new WLANReport();

    public static WLANReport getInstance() {
        return instance;
    }

    private WLANReport() {
        timestamps = new ConcurrentHashMap<>();
    }

    public Map<String, Long> getMap() {
        return timestamps;
    }

}
