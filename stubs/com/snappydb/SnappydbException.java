/*
 * Stand-in for SnappyDB's SnappydbException (the library's native store can't load on a desktop
 * JVM). Not the library: only what the app's snappyimpl storages use.
 */
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
