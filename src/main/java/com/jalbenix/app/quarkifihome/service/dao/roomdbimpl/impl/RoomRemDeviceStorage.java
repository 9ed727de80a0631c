/*
 * Reads, writes and deletes RemDevice records through the RemDevice DAO of the shared Room
 * database. RoomDeviceStorage creates these records when it removes a device.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl;

import android.content.Context;

import com.jalbenix.app.quarkifihome.service.dao.RemDeviceStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.RemDeviceDao;
import com.jalbenix.app.quarkifihome.service.model.RemDevice;

public class RoomRemDeviceStorage implements RemDeviceStorage {

  private Context context;
  public RoomRemDeviceStorage(Context context){
    this.context = context;
  }

  @Override
  public RemDevice getRemDevice(String deviceId) {
    return RoomDBManager.getInstance(context).db.remDeviceDao().getRemDevice(deviceId);
  }

  @Override
  public void removeRemDevice(String deviceId) {
    RemDeviceDao remDeviceDao = RoomDBManager.getInstance(context).db.remDeviceDao();
    RemDevice dev = remDeviceDao.getRemDevice(deviceId);
    // Deletes only when a record exists for the id, so an unknown id changes nothing.
    if(dev != null) {
      dev = remDeviceDao.getRemDevice(deviceId);
      remDeviceDao.removeRemDevice(dev);
    }
  }

  @Override
  public void setRemDevice(String deviceId, RemDevice remDevice) {
    // The deviceId argument is not used; only remDevice is stored.
    RoomDBManager.getInstance(context).db.remDeviceDao().setRemDevice(remDevice);
  }

  @Override
  public void shutdown() {

  }
}
