/*
 * Lazy singleton that builds the list of room locations: six fixed names first, followed by the
 * user-added names from LocationStorage.
 */
package com.jalbenix.app.quarkifihome.service.gateway;

import com.jalbenix.app.quarkifihome.service.dao.LocationStorage;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocationBuilder {

    /**
     * Created on the first getInstance call; locationStorage is fetched once in the constructor
     * and kept for the singleton's whole lifetime.
     */
    private static LocationBuilder instance = null;
    private LocationStorage locationStorage = null;

    private LocationBuilder(){
        locationStorage = StorageHandler.getInstance().getLocationStorage();
    }

    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized LocationBuilder getInstance() {
        if(instance  == null){
            instance = new LocationBuilder();
        }
        return instance;
    }

    /**
     * Builds a new list on each call and does not remove duplicates; stored ["Office"] yields 7
     * entries ending in "Office", and a stored "Hall" appears twice.
     */
    public List<String> getAllLocations(){
        String[] defaultLocations = {"Hall","Bedroom","Kids Room","Guest Room","Kitchen","Dining"};
        List<String> locations = new ArrayList<>(Arrays.asList(defaultLocations));
        locations.addAll(locationStorage.getLocations());
        return locations;
    }
}
