/*
 * Stores a boolean sync flag per device as AdvSetting rows in the shared Room database, fetching
 * the DAO through RoomDBManager on every call. Reads turn a missing row into false. Removal first
 * looks the row up, because the DAO deletes by entity rather than by device id.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl;

import android.content.Context;

import com.jalbenix.app.quarkifihome.service.dao.AdvSettingStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomentity.AdvSetting;

import java.util.List;

public class RoomAdvSynchStorage implements AdvSettingStorage {
    private Context context;
    public RoomAdvSynchStorage(Context context) {
        this.context = context;
    }

    @Override
    public List<AdvSetting> getAllSynchType() {
        return RoomDBManager.getInstance(context).db.advSynchDao().getAllSynchType();
    }

    @Override
    public boolean getSynchType(String device) {
        AdvSetting advSetting = RoomDBManager.getInstance(context).db.advSynchDao().getSynchType(device);
        // A missing row reads as false, so a device with no setting and one set to false look the
        // same to callers.
        if(advSetting == null) return false;
        else return advSetting.isSynch();
    }

    @Override
    public void removeSynchType(String device) {
        AdvSetting advSetting = RoomDBManager.getInstance(context).db.advSynchDao().getSynchType(device);
        RoomDBManager.getInstance(context).db.advSynchDao().removeSynchType(advSetting);
    }

    @Override
    public void setSynchType(String device, boolean syncType) {
        // Builds a fresh entity from the device and flag on each call and passes it to the DAO.
        AdvSetting advSetting = new AdvSetting(device, syncType);
        RoomDBManager.getInstance(context).db.advSynchDao().setSynchType(advSetting);
    }

    @Override
    public void shutdown() {

    }
}
