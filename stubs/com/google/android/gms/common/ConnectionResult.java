/*
 * Stand-in for Google Play services' ConnectionResult, not the library. The stand-in client
 * never fails to connect, so none is ever made; the app only names the type.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
