/*
 * Keeps the rooms of one property, keyed by room id, and the list of location names. The name list
 * starts from the gateway's location builder, and each location's id is its 1-based place in that
 * list.
 */
package com.jalbenix.app.quarkifihome.ui.model.roomlight;

import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertyState
{
    /**
     * Concurrent map, so it rejects null room states: addRoomState with a null room throws.
     */
    private Map<Integer, RoomState> rooms;
    private List<String> locations;

    public PropertyState(String name, DeviceGateway deviceGateway)
    {
        String[] defLocations = {"Hall", "Bedroom", "Kids Room", "Guest Room", "Kitchen", "Dining"};
        rooms = new ConcurrentHashMap<>();
        locations = new ArrayList<>();
        locations.addAll(deviceGateway.getLocationBuilder().getAllLocations());
    }

    public void addLocation(String location)
    {
        // Empty names and names already in the list are ignored, so each location appears once.
        if(location.isEmpty())
            return;

        if(!locations.contains(location))
            locations.add(location);

    }

    public void addRoomState(int roomId, RoomState room)
    {
        rooms.put(roomId, room);
    }

    public List<Integer> getAllRooms()
    {
        // Returns a new list of the current ids; changing it does not touch the map, and its order
        // follows the map, not insertion.
        return new ArrayList<>(rooms.keySet());
    }

    public String getLocationName(int roomId)
    {
        RoomState roomState = rooms.get(roomId);
        // An unknown room id gives an empty name rather than null.
        if(roomState == null)
            return "";
        else
            return roomState.getFriendlyName();
    }

    /**
     * Position is 1-based: for ["Hall", "Kitchen"], "Kitchen" gives 2 and a missing name gives 0.
     */
    public int getPropertyLocationId(String location)
    {
        int counter = 1;
        for(String loc : locations)
        {
            if(location.equals(loc))
            return counter;
            counter++;
        }
        return 0;
    }

    public RoomState getRoomState(int roomId)
    {
        return rooms.get(roomId);
    }
}
