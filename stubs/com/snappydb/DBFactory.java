/*
 * Stand-in for SnappyDB's DBFactory (the library's native store can't load on a desktop JVM).
 * Not the library: opens the small key-value store in DB.java, one store per name, kept under
 * context.getFilesDir() like the library's own databases.
 */
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {

    private DBFactory() {
    }

    // opens (creating when absent) the store named dbName in the app's files dir
    public static DB open(Context ctx, String dbName) throws SnappydbException {
        if (ctx == null || dbName == null) {
            throw new SnappydbException("Context and database name are needed to open a database");
        }
        return DB.open(new File(ctx.getFilesDir(), dbName));
    }
}
