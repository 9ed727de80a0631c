/*
 * Keeps devices in the Room database and mirrors each write into the process-wide DeviceCache.
 * Writes go to the DAO first and then to the cache, while getDevice reads only the cache. A device
 * therefore shows up there after addDevice, modifyDevice or getDevices has stored it. getDevices
 * reloads every database row into the cache before returning the cache's contents, and removal
 * also records a RemDevice entry with the deletion time.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl;

import android.content.Context;

import com.jalbenix.app.quarkifihome.service.dao.DeviceStorage;
import com.jalbenix.app.quarkifihome.service.dao.cache.DeviceCache;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.RemDevice;
import com.jalbenix.app.quarkifihome.service.model.room.DeviceRM;

import java.util.ArrayList;
import java.util.List;

public class RoomDeviceStorage implements DeviceStorage{

  private Context context;

  public RoomDeviceStorage(Context context) {
    this.context = context;
  }

  @Override
  public void addDevice(Device device) {
    DeviceRM devR = new DeviceRM();
    devR.setDevice(device);
    devR.setDevId(device.getDeviceId());
    RoomDBManager.getInstance(context).db.deviceDao().addDevice(device);
    DeviceCache.getInstance().putDevice(device.getDeviceId(),device);
  }

  @Override
  public Device getDevice(String deviceId) {
    // Reads DeviceCache only, without querying the database.
    return DeviceCache.getInstance().getDevice(deviceId);
  }

  @Override
  public List<Device> getDevices() {
    List<Device> devices = new ArrayList<>();
    List<Device> devList = RoomDBManager.getInstance(context).db.deviceDao().getDevices();
    // Puts each loaded row into the cache under its device id, then returns the cache's list
    // instead of the database list.
    for(Device dev : devList){
      DeviceCache.getInstance().putDevice(dev.getDeviceId(),dev);
    }
    return DeviceCache.getInstance().getAllDevices();
  }

  @Override
  public void modifyDevice(Device device) {
    DeviceRM devR = new DeviceRM();
    devR.setDevice(device);
    devR.setDevId(device.getDeviceId());
    RoomDBManager.getInstance(context).db.deviceDao().modifyDevice(device);
    DeviceCache.getInstance().putDevice(device.getDeviceId(),device);
  }

  @Override
  public void removeDevice(Device device) {
    // A null make throws NullPointerException at the equals check below, which runs after the
    // database and cache removal.
    String make = device.getMake();
    DeviceRM devR = new DeviceRM();
    devR.setDevice(device);
    devR.setDevId(device.getDeviceId());
    RoomDBManager.getInstance(context).db.deviceDao().removeDevice(device);
    DeviceCache.getInstance().removeDevice(device.getDeviceId());
    // For any make other than "DEAD", a RemDevice is stored with the current time in milliseconds.
    // A device whose make is "DEAD" leaves no such record.
    if(!make.equals("DEAD")){
      RemDevice remDevice = new RemDevice();
      remDevice.setDeviceId(device.getDeviceId());
      remDevice.setDelTime(System.currentTimeMillis());
      RoomDBManager.getInstance(context).db.remDeviceDao().setRemDevice(remDevice);
    }
  }

  @Override
  public void shutdown() {

  }
}
