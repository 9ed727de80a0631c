/*
 * Passes DBStatus entities straight through to the DB-status DAO of the shared Room database, with
 * no cache, key building or conversion in between. Every call fetches the DAO through
 * RoomDBManager.getInstance(context).
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl;

import android.content.Context;

import com.jalbenix.app.quarkifihome.service.dao.DBStatusStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.DBStatus;

import java.util.List;

public class RoomDBStatusStorage implements DBStatusStorage {

    /**
     * Held only to reach the database manager; no connection is kept here, so shutdown has nothing
     * to release.
     */
    private Context context;

    public RoomDBStatusStorage(Context context) {
        this.context = context;
    }

    @Override
    public void addDBStatus(DBStatus dbStatus) {
        RoomDBManager.getInstance(context).db.dbStatusDao().addDBStatus(dbStatus);
    }

    @Override
    public void removeDBStatus(DBStatus dbStatus) {
        RoomDBManager.getInstance(context).db.dbStatusDao().removeDBStatus(dbStatus);
    }

    @Override
    public void modifyDBStatus(DBStatus dbStatus) {
        RoomDBManager.getInstance(context).db.dbStatusDao().modifyDBStatus(dbStatus);
    }

    @Override
    public List<DBStatus> getAllDBStatus() {
        return RoomDBManager.getInstance(context).db.dbStatusDao().getAllDBStatus();
    }

    @Override
    public DBStatus getDBStatus(String id) {
        // Returns whatever the DAO gives for the id, with no null check or fallback here.
        return RoomDBManager.getInstance(context).db.dbStatusDao().getDBStatus(id);
    }

    @Override
    public void shutdown() {

    }
}
