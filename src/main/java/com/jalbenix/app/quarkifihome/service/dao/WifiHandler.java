/*
 * Declares storage for a single WiFiConnectionInfo value that is set and read without a key.
 */
package com.jalbenix.app.quarkifihome.service.dao;

import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;

public interface WifiHandler {
    void setWifi(WiFiConnectionInfo value);

    WiFiConnectionInfo getWiFi();

    void removeAll();

    void shutdown();
}
