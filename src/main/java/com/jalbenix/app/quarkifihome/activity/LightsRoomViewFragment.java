package com.jalbenix.app.quarkifihome.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.ui.controller.roomlight.LightPanelExpandableListAdapter;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.RoomState;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.SwitchState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One room page of LightingDashBoard: the room's switch states in an expandable list, one group
 * per device id holding that device's outputs. setRoomState must be called before the view is
 * created.
 */
public class LightsRoomViewFragment extends Fragment {

    ExpandableListView expandableListView;
    ArrayList<String> groupNames = new ArrayList<>();
    HashMap<String, List<SwitchState>> childrenByGroup = new HashMap<>();
    BaseExpandableListAdapter adapter;
    private RoomState roomState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.room_lighting_snapshot, container, false);
        expandableListView = (ExpandableListView) rootView.findViewById(R.id.expandableListView);
        // Rebuilt on each view creation, so a recreated view does not repeat groups or children.
        groupNames = new ArrayList<>();
        childrenByGroup = new HashMap<>();
        if (roomState != null) {
            for (SwitchState switchState : roomState.getSwitchStates()) {
                // Groups keep first-seen order, each device id once.
                if (!groupNames.contains(switchState.getDeviceId())) {
                    groupNames.add(switchState.getDeviceId());
                }
                List<SwitchState> children = childrenByGroup.get(switchState.getDeviceId());
                if (children == null) {
                    children = new ArrayList<SwitchState>();
                    childrenByGroup.put(switchState.getDeviceId(), children);
                }
                children.add(switchState);
            }
        }
        adapter = new LightPanelExpandableListAdapter(rootView.getContext(), groupNames, childrenByGroup);
        expandableListView.setAdapter(adapter);
        return rootView;
    }

    public void setRoomState(RoomState roomState) {
        this.roomState = roomState;
    }
}
