/*
 * Returns a fixed list of four IRBLAST devices, with ids 111101 to 111104 named Entertainment,
 * News, Sports and Kids. All of them are located in Hall and connected, share the same info naming
 * the stb and tv, and have both switches at "0". A new list and new Device objects are built on
 * every call, so a caller's changes do not carry into later calls. IRTVManager.getDevice searches
 * this list by id.
 */
package com.jalbenix.app.quarkifihome.ui.controller.irtv.provider;

import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.ui.controller.irtv.FixedChannelData;

import java.util.ArrayList;
import java.util.List;

public class Videocond2hChannelData implements FixedChannelData {


    @Override
    public List<Device> getChannels() {

        // The four devices differ only in id and name; every other field is identical.
        Device d1 = new Device();
        d1.setDeviceId("111101");
        d1.setName("Entertainment");
        d1.setDeviceLocation("Hall");
        d1.setDeviceInfo("{\"stb\":\"videocond2h\",\"tv\":\"sony\"}");
        d1.setDeviceState("{\"switch_1\":\"0\",\"switch_2\":\"0\"}");
        d1.setDeviceType("IRBLAST");
        d1.setConnectionState(true);

        Device d2 = new Device();
        d2.setName("News");
        d2.setDeviceId("111102");
        d2.setDeviceLocation("Hall");
        d2.setDeviceInfo("{\"stb\":\"videocond2h\",\"tv\":\"sony\"}");
        d2.setDeviceState("{\"switch_1\":\"0\",\"switch_2\":\"0\"}");
        d2.setDeviceType("IRBLAST");
        d2.setConnectionState(true);


        Device d3 = new Device();
        d3.setName("Sports");
        d3.setDeviceId("111103");
        d3.setDeviceLocation("Hall");
        d3.setDeviceInfo("{\"stb\":\"videocond2h\",\"tv\":\"sony\"}");
        d3.setDeviceState("{\"switch_1\":\"0\",\"switch_2\":\"0\"}");
        d3.setDeviceType("IRBLAST");
        d3.setConnectionState(true);


        Device d4 = new Device();
        d4.setName("Kids");
        d4.setDeviceId("111104");
        d4.setDeviceLocation("Hall");
        d4.setDeviceInfo("{\"stb\":\"videocond2h\",\"tv\":\"sony\"}");
        d4.setDeviceState("{\"switch_1\":\"0\",\"switch_2\":\"0\"}");
        d4.setDeviceType("IRBLAST");
        d4.setConnectionState(true);


        // The list keeps the order of the ids, which is the order a linear search by id visits
        // them.
        List<Device> channels = new
                ArrayList<Device>();
        channels.add(d1);
        channels.add(d2);
        channels.add(d3);
        channels.add(d4);


        return channels;
    }
}
