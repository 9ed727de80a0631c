/*
 * Persists location names in the SnappyDB store "location", wrapping each one in a Location object
 * keyed by the given id. getLocations returns only the name strings, without their ids, and
 * removeAll empties the store. Each call opens, uses and closes the store while locked on the
 * constructor's Context, and failures are logged rather than thrown.
 */
package com.jalbenix.app.quarkifihome.service.dao.snappyimpl;

import android.content.Context;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.LocationStorage;
import com.jalbenix.app.quarkifihome.service.model.Location;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.List;

public class SnappyLocationStorage implements LocationStorage {
    private DB database;
    private Context context;

    public SnappyLocationStorage(Context context) throws SnappydbException {
        this.context = context;
    }

    /**
     * Wraps the id and name in a Location and stores it under id, replacing any earlier location
     * with that id.
     */
    @Override
    public void addLocation(String id, String location) {
        synchronized(context) {
            try {
                Location newLocation = new Location(id, location);
                database = DBFactory.open(context, "location");
                database.put(id, newLocation);
                database.close();
            } catch (SnappydbException e) {
                Log.e("Snappy Location DB", " Failed to add location" + e.getMessage());
                try {
                    database.close();
                } catch (SnappydbException ex) {}

            }
        }
    }

    /**
     * Takes the name from each stored Location, one key per pass; on a SnappydbException it
     * returns the names gathered so far.
     */
    @Override
    public List<String> getLocations() {
        synchronized(context) {
            List<String> locations = new ArrayList<>();
            try {
                database = DBFactory.open(context, "location");
                KeyIterator i = database.allKeysIterator();
                try {
                    while (i.hasNext()) {
                        String []locs = i.next(1);
                        Location loc = database.getObject(locs[0], Location.class);
                        locations.add(loc.getLocation());
                    }
                }  finally {
                    i.close();
                    database.close();
                }
            } catch (SnappydbException e) {
                Log.e("Snappy Location DB", " Failed to get location" + e.getMessage());
                try {
                    if (database != null) database.close();
                } catch (SnappydbException ex) {}
            }
            return locations;
        }
    }


    /**
     * Gathers every key, closes the iterator, and only then deletes the keys, so nothing is
     * deleted while iterating; any Exception is logged and closing the store is attempted.
     */
    @Override
    public void removeAll() {
        synchronized(context) {
            try {
                List<String> obsolete = new ArrayList<>();
                database = DBFactory.open(context, "location");
                KeyIterator i = database.allKeysIterator();
                try {
                    while (i.hasNext()) {
                        String locs[] = i.next(1);
                        obsolete.add(locs[0]);
                    }
                } finally {
                    i.close();
                }
                for (String key : obsolete)
                    database.del(key);

                database.close();
            } catch (Exception ex) {
                Log.e("Location removal", "failed to remove all the objects from location db, ex:" + ex.getMessage());
                try {
                    database.close();
                } catch (Exception e) {
                }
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
