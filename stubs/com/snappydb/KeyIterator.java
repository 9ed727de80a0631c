/*
 * Stand-in for SnappyDB's KeyIterator (the library's native store can't load on a desktop JVM).
 * Not the library: walks a snapshot of a DB's keys in ascending order, as the library's
 * LevelDB iterator does.
 */
package com.snappydb;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class KeyIterator implements Closeable {

    private final List<String> keys;
    private int position = 0;
    private boolean closed = false;

    KeyIterator(List<String> keys) {
        this.keys = new ArrayList<>(keys);
    }

    public boolean hasNext() {
        return !closed && position < keys.size();
    }

    // returns the next keys, at most max of them
    public String[] next(int max) {
        int end = Math.min(keys.size(), position + Math.max(0, max));
        if (closed) {
            end = position;
        }
        String[] batch = keys.subList(position, end).toArray(new String[0]);
        position = end;
        return batch;
    }

    @Override
    public void close() {
        closed = true;
    }
}
