/*
 * Declares a key-value store of Property objects with per-key set and get, a full listing, and
 * clearing.
 */
package com.jalbenix.app.quarkifihome.service.dao;

import com.jalbenix.app.quarkifihome.service.model.Property;

import java.util.List;

public interface PropertyStorage {
    void setProperty(String key, Property value);

    Property getProperty(String key);

    void removeAll();

    List<Property> getAllProperty();

    void shutdown();
}
