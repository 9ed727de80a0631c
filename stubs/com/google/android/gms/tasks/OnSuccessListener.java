/*
 * Stand-in for the Google Play services tasks listener interface, not the library.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
