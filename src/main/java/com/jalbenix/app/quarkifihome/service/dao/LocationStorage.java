/*
 * Declares storage for latitude and longitude pairs given as strings, listed back as strings.
 */
package com.jalbenix.app.quarkifihome.service.dao;

import java.util.List;

public interface LocationStorage {
    void addLocation(String latitude, String longitude);

    List<String> getLocations();

    void removeAll();

    void shutdown();
}
