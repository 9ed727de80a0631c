/*
 * Supplies one IRTVViewFragment page per room of a PropertyState, in the order given by
 * getAllRooms. The page count is cached when setPropertyState is called and stays 0 before that,
 * so the pager shows no pages until a state is set. IRTVManager sets the state and then calls
 * notifyDataSetChanged.
 */
package com.jalbenix.app.quarkifihome.ui.controller.irtv;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.jalbenix.app.quarkifihome.activity.IRTVViewFragment;
import com.jalbenix.app.quarkifihome.service.gateway.LocationBuilder;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.PropertyState;

public class IRTVPagerAdapter extends FragmentStatePagerAdapter {

    private Activity activity;

    private int roomCount = 0;

    private PropertyState propertyState;

    public IRTVPagerAdapter(FragmentManager fm,
                            Activity activity, LocationBuilder locationBuilder) {

        super(fm);

        String[] rooms = {"Hall", "Bedroom", "Kids Room", "Guest Room", "Kitchen", "Dining"};

        this.activity = activity;

        String[] locations = locationBuilder.getAllLocations().toArray(new String[locationBuilder.getAllLocations().size()]);

    }

    @Override
    public int getCount() {
        return roomCount;
    }


    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        IRTVViewFragment fragment = new IRTVViewFragment();
        // Position is an index into getAllRooms; for example, position 1 shows the room whose id
        // is second in that list.
        int roomlocation = propertyState.getAllRooms().get(position);
        fragment.setRoomState(this.propertyState.getRoomState(roomlocation));

        Bundle b = new Bundle();

        fragment.setArguments(b);
        // The fragment is retained when the host activity is recreated.
        fragment.setRetainInstance(true);
        fragment.setHostActivity(this.activity);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Before any state is set, the count is 0 and this placeholder title is used.
        if (roomCount == 0)
            return "No Rooms Selected";

        int roomlocation = propertyState.getAllRooms().get(position);

        return this.propertyState.getLocationName(roomlocation);
    }

    public PropertyState getPropertyState() {
        return propertyState;
    }

    public void setPropertyState(PropertyState propertyState) {
        this.propertyState = propertyState;
        // The count is cached here, so rooms added to the state later appear only after this is
        // called again; a null state throws.
        roomCount = this.propertyState.getAllRooms().size();
    }
}
