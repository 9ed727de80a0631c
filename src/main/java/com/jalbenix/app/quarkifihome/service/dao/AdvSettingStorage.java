/*
 * Declares storage for boolean flags keyed by a string type, read one at a time or all together as
 * AdvSetting rows.
 */
package com.jalbenix.app.quarkifihome.service.dao;

import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.AdvSetting;

import java.util.List;

public interface AdvSettingStorage {
    List<AdvSetting> getAllSynchType();

    void setSynchType(String key, boolean value);

    boolean getSynchType(String type);

    void removeSynchType(String type);

    void shutdown();
}
