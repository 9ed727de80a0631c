/*
 * Keeps location JSON strings in the Room database as Location rows with an id, and hands them
 * back as plain strings. Clearing works by reading every row and passing that list back to the DAO
 * for deletion.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl;

import android.content.Context;

import com.jalbenix.app.quarkifihome.service.dao.LocationStorage;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.roomdao.LocationDao;
import com.jalbenix.app.quarkifihome.service.model.Location;

import java.util.ArrayList;
import java.util.List;

public class RoomLocationStorage implements LocationStorage{

  private Context context;

  public RoomLocationStorage(Context context) {
    this.context = context;
  }

  @Override
  public void addLocation(String id, String json) {

    // The id and the raw JSON text are stored as given; nothing is parsed or checked here.
    Location location = new Location();
    location.setLocationId(id);
    location.setLocation(json);
    RoomDBManager.getInstance(context).db.locationDao().addLocation(location);
  }

  @Override
  public List<String> getLocations() {
    List<String> locations = new ArrayList<>();
    LocationDao locationDao = RoomDBManager.getInstance(context).db.locationDao();
    List<Location> locationList = locationDao.getLocations();
    // Only the JSON text of each row is returned, so the ids are dropped, and the order follows
    // the DAO's list.
    for(Location loc : locationList){
      locations.add(loc.getLocation());
    }
    return locations;
  }

  @Override
  public void removeAll() {
    LocationDao locationDao = RoomDBManager.getInstance(context).db.locationDao();
    // Deletes exactly the rows read in this call.
    List<Location> locationList = locationDao.getLocations();
    locationDao.removeAll(locationList);
  }

  @Override
  public void shutdown() {

  }
}
