/*
 * Holds one room's display state: its name and id, its switches and dimmers, and strings for the
 * room's other devices plus a list of set-top-box channels. addSwitchState keeps the switch list
 * ordered each time a switch is added, while channel configs keep the order they were added in.
 * Both lists and their element types are serializable, so a whole room can be serialized.
 */
package com.jalbenix.app.quarkifihome.ui.model.roomlight;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoomState implements Serializable
{
    private String deviceId;
    private String friendlyName;
    private int roomId;
    /**
     * Kept sorted by switch id, with up to five leading dimmers rotated to the end; see
     * addSwitchState.
     */
    private List<SwitchState> switchStates;
    private String tv;
    private String ac;
    private String stb;
    private List<STBChannelConfig> channelStates;
    private String multi;
    private String proj;
    private String scr;
    private String sceneId;

    public RoomState(String name, int id)
    {
        friendlyName = name;
        roomId = id;
        switchStates = new ArrayList<>();
        channelStates = new ArrayList<>();
    }

    public void addChannelConfig(STBChannelConfig stbChannelConfig)
    {
        channelStates.add(stbChannelConfig);
    }

    public void addSwitchState(SwitchState switchState)
    {
        switchStates.add(switchState);
        // Ids compare as plain strings, so "sw10" sorts before "sw2".
        Collections.sort(switchStates, new Comparator<SwitchState>() {
            @Override
            public int compare(SwitchState o1, SwitchState o2) {
                return o1.getSwitchId().compareTo(o2.getSwitchId());
            }
        });

        // Move leading dimmers to the end of the list, at most five of them
        int insCount = 0;
        // For ids ["dimmer1", "dimmer2", "sw1"] two passes give ["sw1", "dimmer1", "dimmer2"]. The
        // check against the list size, done before the increment, stops the rotation once every
        // switch has moved, so a list made only of dimmers ends in its sorted order. Any id
        // containing "dimmer" anywhere counts.
        while(switchStates.size()>0 && switchStates.get(0).getSwitchId().contains("dimmer") && insCount < switchStates.size() && (++insCount <=5))
        {
            SwitchState dimState = switchStates.remove(0);
            switchStates.add(dimState);
        }

    }

    public String getAc()
    {
        return ac;
    }

    public List<STBChannelConfig> getChannelStates()
    {
        return channelStates;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    public String getMulti()
    {
        return multi;
    }

    public String getProj()
    {
        return proj;
    }

    public int getRoomId()
    {
        return roomId;
    }

    public String getSceneId()
    {
        return sceneId;
    }

    public String getScr()
    {
        return scr;
    }

    public String getStb()
    {
        return stb;
    }

    public List<SwitchState> getSwitchStates()
    {
        // Returns the field itself, so callers that change this list change the room.
        return switchStates;
    }

    public String getTv()
    {
        return tv;
    }

    public void removeDeviceSwitches(String deviceId)
    {
        // Matches are collected first and removed in a second loop, because removing inside the
        // for-each over the same list would throw a ConcurrentModificationException.
        List<SwitchState> removeSwitches = new ArrayList<>();
        for(SwitchState s: switchStates)
        {
            // A switch whose device id is null makes this equals call throw.
            if(s.getDeviceId().equals(deviceId))
                removeSwitches.add(s);
        }

        for(SwitchState sf : removeSwitches)
        {
            switchStates.remove(sf);
        }

    }

    public void setAc(String ac)
    {
        this.ac = ac;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public void setFriendlyName(String friendlyName)
    {
        this.friendlyName = friendlyName;
    }

    public void setMulti(String multi)
    {
        this.multi = multi;
    }

    public void setProj(String proj)
    {
        this.proj = proj;
    }

    public void setRoomId(int roomId)
    {
        this.roomId = roomId;
    }

    public void setSceneId(String sceneId)
    {
        this.sceneId = sceneId;
    }

    public void setScr(String scr)
    {
        this.scr = scr;
    }

    public void setStb(String stb)
    {
        this.stb = stb;
    }

    public void setTv(String tv)
    {
        this.tv = tv;
    }
}
