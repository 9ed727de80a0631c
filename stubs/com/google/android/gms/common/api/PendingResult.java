/*
 * Stand-in for Google Play services' PendingResult, not the library: the result is known when
 * it is made, so a callback set on it is called at once.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
