/*
 * Delegates Property reads and writes to the property DAO of the shared Room database, with no
 * cache or conversion.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl;

import android.content.Context;

import com.jalbenix.app.quarkifihome.service.dao.PropertyStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.model.Property;

import java.util.List;

public class RoomPropertyStorage implements PropertyStorage{

  private Context context;
  public RoomPropertyStorage(Context context){
    this.context = context;
  }

  @Override
  public List<Property> getAllProperty() {
    return RoomDBManager.getInstance(context).db.propertyDao().getAllProperty();
  }

  @Override
  public Property getProperty(String propId) {
    return RoomDBManager.getInstance(context).db.propertyDao().getProperty(propId);
  }

  @Override
  public void setProperty(String propId, Property prop) {
    // The propId argument is not used here; only prop reaches the DAO.
    RoomDBManager.getInstance(context).db.propertyDao().setProperty(prop);
  }

  @Override
  public void removeAll() {

  }

  @Override
  public void shutdown() {

  }
}
