/*
 * Declares storage for DBStatus records: add, modify and remove take a whole record, while a
 * single lookup uses a device id string.
 */
package com.jalbenix.app.quarkifihome.service.dao;

import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.DBStatus;

import java.util.List;

public interface DBStatusStorage {

    void addDBStatus(DBStatus deviceInfo);

    DBStatus getDBStatus(String deviceId);

    void removeDBStatus(DBStatus deviceInfo);

    void modifyDBStatus(DBStatus deviceInfo);

    List<DBStatus> getAllDBStatus();

    void shutdown();

}
