/*
 * Lists the room state's switch channels in an expandable list, with one group per device id,
 * leaving out devices whose stored type is exactly "SWITCHYL". Groups keep the order in which
 * their device ids first appear, and children keep their order in the room state. setRoomState
 * must be called before the view is created; with no room state the list is empty.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.ui.controller.roomlight.ScenePanelExpandableListAdapter;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.RoomState;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.SwitchState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RoomScenesViewFragment extends Fragment {

    ExpandableListView expandableListView;
    ArrayList<String> groupNames = new ArrayList<>();
    /**
     * Holds each group's channels under the same device id used in groupNames.
     */
    HashMap<String, List<SwitchState>> childrenByGroup = new HashMap<>();

    public static final String ARG_OBJECT = "object";
    BaseExpandableListAdapter adapter;
    private RoomState roomState;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(
                R.layout.room_lighting_snapshot, container, false);
        expandableListView = (ExpandableListView) rootView.findViewById(R.id.expandableListView);
        // Rebuilt on every view creation so that a recreated view does not repeat groups or
        // children.
        groupNames = new ArrayList<>();
        childrenByGroup = new HashMap<>();
        if(roomState != null) {
            for (SwitchState switchState : roomState.getSwitchStates()) {
                Device d = StorageHandler.getInstance().getDeviceStorage().getDevice(switchState.getDeviceId());
                // Exact match only: other types, including ones that merely contain "SWITCHYL",
                // are still listed.
                if(d.getDeviceType().equals("SWITCHYL")) {
                    continue;
                }
                if (!groupNames.contains(switchState.getDeviceId())) {
                    groupNames.add(switchState.getDeviceId());
                }
                List<SwitchState> children = childrenByGroup.get(switchState.getDeviceId());
                if (children == null) {
                    children = new ArrayList<SwitchState>();
                    children.add(switchState);
                    childrenByGroup.put(switchState.getDeviceId(), children);
                } else {
                    childrenByGroup.get(switchState.getDeviceId()).add(switchState);
                }
            }
        }
        // The adapter receives both collections and draws groups from groupNames and children from
        // childrenByGroup.
        adapter = new ScenePanelExpandableListAdapter(rootView.getContext(), groupNames, childrenByGroup);
        expandableListView.setAdapter(adapter);
        return rootView;
    }

    public void setRoomState(RoomState roomState) {
        this.roomState = roomState;
    }
}
