/*
 * Builds an expandable list of one room's set-top-box channels. The room state given by the host
 * is split into an ordered genre list and a genre-to-channels map. Both feed an
 * IRTVExpandableListAdapter, which also receives the host activity and the room's STB, TV and
 * device id.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.ui.controller.irtv.IRTVExpandableListAdapter;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.RoomState;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.STBChannelConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows one room's set-top-box channels grouped by genre. setRoomState and setHostActivity must be
 * called before the view is created, because onCreateView reads both.
 */
public class IRTVViewFragment extends Fragment {

    public static final String ARG_OBJECT = "object";

    private Activity hostActivity;

    private RoomState roomState;

   ExpandableListView listView;

    /**
     * Group headers, each genre once, in the order that genre is first met among the room's
     * channels.
     */
    ArrayList<String> genres = new ArrayList<>();

    /**
     * Children per genre; each list keeps its channels in the order the room state returns them.
     */
    HashMap<String, List<STBChannelConfig>> channelsByGenre = new
            HashMap<>();

    BaseExpandableListAdapter adapter;



    public Activity getHostActivity() {
        return hostActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {


        final View rootView = inflater.inflate(
                R.layout.room_lighting_snapshot, container, false);

        listView =
                (ExpandableListView) rootView.findViewById(R.id
                        .expandableListView);

        // Both collections are rebuilt every time the view is created, so a recreated view does
        // not repeat genres or channels. Example: channels A (news), B (sports), C (news) give
        // genres [news, sports], with news -> [A, C] and sports -> [B].
        genres = new ArrayList<>();
        channelsByGenre = new HashMap<>();

        // With no room state the list shows no groups and the adapter gets no STB, TV or device
        // id.
        if(roomState !=null) {
            for (STBChannelConfig channelState : roomState.getChannelStates
                    ()) {

                if (!genres.contains(channelState.getGenre())) {
                    genres.add(channelState.getGenre());
                }

                if (channelsByGenre.get(channelState.getGenre()) == null) {
                    List<STBChannelConfig> states = new ArrayList<>();
                    states.add(channelState);

                    channelsByGenre.put(channelState.getGenre(), states);

                } else {
                    channelsByGenre.get(channelState.getGenre()).add
                            (channelState);
                }
            }
        }

        adapter = new IRTVExpandableListAdapter(
                rootView.getContext(),
                genres, channelsByGenre);

        // The field is declared as the base adapter type, so the IRTV-specific setters below need
        // a cast.
        listView.setAdapter(adapter);

        ((IRTVExpandableListAdapter)adapter).setActivity(hostActivity);
        if (roomState != null) {
            ((IRTVExpandableListAdapter)adapter).setStb(roomState.getStb());
            ((IRTVExpandableListAdapter)adapter).setTv(roomState.getTv());
            ((IRTVExpandableListAdapter)adapter).setDeviceId(roomState.getDeviceId());
        }

        return rootView;
    }



    public void setHostActivity(Activity hostActivity) {
        this.hostActivity = hostActivity;

    }


    public void setRoomState(RoomState roomState) {
        this.roomState = roomState;

    }
}
