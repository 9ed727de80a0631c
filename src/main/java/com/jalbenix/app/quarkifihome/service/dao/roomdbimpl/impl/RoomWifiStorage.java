/*
 * Stores the Wi-Fi connection record through the Room Wi-Fi DAO. setWifi removes whatever record
 * getWiFi reports before it inserts the new one, and getWiFi returns a record only in one narrow
 * case.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.impl;

import android.content.Context;

import com.jalbenix.app.quarkifihome.service.dao.WifiHandler;
import com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.RoomDBManager;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;

import java.util.List;

public class RoomWifiStorage implements WifiHandler {
    private Context context;

    public RoomWifiStorage(Context context) {
        this.context = context;
    }

    @Override
    public void setWifi(WiFiConnectionInfo wiFiConnectionInfo) {
        // Only a record that getWiFi accepts is removed first; rows it rejects, such as one with
        // an empty SSID, stay in the table.
        WiFiConnectionInfo wiFiConnectionInfo1 = getWiFi();
        if (wiFiConnectionInfo1 != null) {
            RoomDBManager.getInstance(context).db.wifiDao().removeWifi(wiFiConnectionInfo1);
        }
        RoomDBManager.getInstance(context).db.wifiDao().setWifi(wiFiConnectionInfo);
    }

    @Override
    public WiFiConnectionInfo getWiFi() {
        WiFiConnectionInfo wiFiConnectionInfoR = null;
        List<WiFiConnectionInfo> wiFiConnectionInfos = RoomDBManager.getInstance(context).db.wifiDao().getAllWiFi();
        // A record is returned only when the table holds exactly one row and its SSID is
        // non-empty. No rows, two or more rows, or a null or blank SSID all give null.
        if (wiFiConnectionInfos == null || wiFiConnectionInfos.size() == 0) ;
        else if (wiFiConnectionInfos.size() == 1) {
            for (WiFiConnectionInfo wiFiConnectionInfo : wiFiConnectionInfos) {
                if (wiFiConnectionInfo.getSSID() == null || wiFiConnectionInfo.getSSID().length() == 0) {
                    ;
                } else {
                    wiFiConnectionInfoR = wiFiConnectionInfo;
                }
            }
        }
        return wiFiConnectionInfoR;
    }

    @Override
    public void shutdown() {

    }

    @Override
    public void removeAll() {

    }
}
