/*
 * Stores Property objects in the SnappyDB store "property", keyed by property id, with single put,
 * single get, list-all and clear operations. Each call opens, uses and closes the store while
 * locked on the constructor's Context. On a SnappydbException the reads log it and return null,
 * while writing and clearing only log it.
 */
package com.jalbenix.app.quarkifihome.service.dao.snappyimpl;

import android.content.Context;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.PropertyStorage;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.List;

public class SnappyPropertyStorage implements PropertyStorage {
    private DB database;
    private Context context;

    public SnappyPropertyStorage(Context context) throws SnappydbException {
        this.context = context;
    }

    /**
     * put replaces any Property already stored under propertyId.
     */
    @Override
    public void setProperty(String propertyId, Property property) {
        synchronized(context) {
            try {
                database = DBFactory.open(context, "property");
                database.put(propertyId, property);
                database.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Device DB", " Failed to add device" + e.getMessage());
                try {
                    database.close();
                } catch (SnappydbException ex) {}
            }
        }
    }

    /**
     * Returns null after logging when open or getObject throws SnappydbException.
     */
    @Override
    public Property getProperty(String propertyId) {
        synchronized(context) {
            Property propertyObject;
            try {
                database = DBFactory.open(context, "property");
                propertyObject = database.getObject(propertyId, Property.class);
                database.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Device DB", " Failed to get device" + e.getMessage());
                try {
                    database.close();
                } catch (SnappydbException ex) {}
                return null;
            }
            return propertyObject;
        }
    }

    /**
     * Loads every stored Property one key at a time; any SnappydbException discards the rows
     * already read and returns null instead of a partial list.
     */
    @Override
    public List<Property> getAllProperty() {
        synchronized(context) {
            List<Property> properties = new ArrayList<>();
            try {
                database = DBFactory.open(context, "property");
                KeyIterator i = database.allKeysIterator();
                try {
                    while (i.hasNext()) {
                        String []property = i.next(1);
                        properties.add(database.getObject(property[0], Property.class));
                    }
                } finally {
                    i.close();
                    database.close();
                }
            } catch (SnappydbException e) {
                Log.e("Snappy Device DB", " Failed to get device" + e.getMessage());
                try {
                    if (database != null) database.close();
                } catch (SnappydbException ex) {}
                return null;
            }
            return properties;
        }
    }

    /**
     * Deletes each key as soon as the iterator yields it, rather than collecting the keys first as
     * the location and event rule stores do; a failure is logged without the exception's message.
     */
    @Override
    public void removeAll() {
        synchronized (context) {
            try {
                database = DBFactory.open(context, "property");
                KeyIterator i = database.allKeysIterator();
                try {
                    while (i.hasNext()) {
                        String keys[] = i.next(1);
                        database.del(keys[0]);
                    }
                } finally {
                    // The finally block closes the iterator and the store before any error reaches
                    // the catch.
                    i.close();
                    database.close();
                }
            } catch (SnappydbException e) {
                Log.e("Snappy Property DB", " Failed to clean property db");
            }
        }
    }

    /**
     * Closes the last opened handle if there is one, logging any error.
     */
    @Override
    public void shutdown() {
        synchronized(context) {
            try {
                if (database != null) database.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Device DB", " Failed to close db device" + e.getMessage());
            }
        }
    }
}
