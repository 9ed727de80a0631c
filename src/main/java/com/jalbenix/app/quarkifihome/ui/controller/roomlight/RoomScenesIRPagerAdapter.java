/*
 * Supplies one page per selected room for a fragment pager, with each page a
 * RoomScenesIRViewFragment given that room's RoomState. The page count stays 0 until
 * setPropertyState is called, and getItem relies on that state being set. Titles come from the
 * LocationBuilder's location names, indexed by the room number.
 */
package com.jalbenix.app.quarkifihome.ui.controller.roomlight;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.jalbenix.app.quarkifihome.activity.RoomScenesIRViewFragment;
import com.jalbenix.app.quarkifihome.service.gateway.LocationBuilder;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.PropertyState;

public class RoomScenesIRPagerAdapter extends FragmentStatePagerAdapter {


    private int roomCount;
    private PropertyState propertyState;
    /**
     * The constructor replaces these defaults with the LocationBuilder's locations.
     */
    private String[] locationNames = {"Hall", "Bedroom", "Kids Room", "Guest Room", "Kitchen", "Dining"};

    public RoomScenesIRPagerAdapter(FragmentManager fm, Activity activity, LocationBuilder locationBuilder) {
        super(fm);
        roomCount = 0;
        locationNames = locationBuilder.getAllLocations().toArray(new String[locationBuilder.getAllLocations().size()]);
    }

    @Override
    public int getCount() {
        return roomCount;
    }

    @Override
    public Fragment getItem(int position) {
        RoomScenesIRViewFragment fragment = new RoomScenesIRViewFragment();
        // The room state goes to the fragment through a setter, not the arguments Bundle, which
        // stays empty.
        fragment.setRoomState(propertyState.getRoomState(propertyState.getAllRooms().get(position)));
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        return fragment;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // With no rooms, a fixed placeholder title is returned without reading propertyState.
        if (roomCount == 0) {
            return "No Rooms Selected";
        }
        // Room numbers are 1-based into locationNames: 0 also maps to the first name, and numbers
        // past the end clamp to the last. For example, room 4 gives names[3], and room 12 with six
        // names gives names[5].
        int roomPos = propertyState.getAllRooms().get(position);
        if (roomPos > locationNames.length) {
            roomPos = locationNames.length;
        }
        if (roomPos == 0) {
            return locationNames[roomPos];
        }
        return locationNames[roomPos - 1];
    }


    public PropertyState getPropertyState() {
        return propertyState;
    }

    /**
     * Also refreshes the cached page count from the room list.
     */
    public void setPropertyState(PropertyState propertyState) {
        this.propertyState = propertyState;
        this.roomCount = this.propertyState.getAllRooms().size();
    }

}
