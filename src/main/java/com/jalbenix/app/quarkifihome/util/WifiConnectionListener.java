/*
 * Callback contract supplying a connection id and a notice when the network connects.
 */
package com.jalbenix.app.quarkifihome.util;

public interface WifiConnectionListener  {
    String getConnectId();
    void networkConnected();
}
