/*
 * Handles NsdManager resolve results, turning a resolved service into a new device or refreshing
 * the address of a stored one. onServiceResolved parses and validates the service name like
 * DiscoveryListener does: type, device id and check data decoded under the local and then the
 * default key, plus a 100-second refusal after removal. A new valid device of a known type is
 * created with the resolved host address, and a stored valid one gets that address and is saved.
 * Each such device is remembered by service name so a later resolve failure with error code 3 can
 * still announce it as ready.
 */
package com.jalbenix.app.quarkifihome.service.network.endpoint;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.RemDevice;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.util.DataControl;

import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class ResolutionListener implements NsdManager.ResolveListener {


    /**
     * Maps service name to device; a ConcurrentHashMap because onResolveFailed reads it without
     * the lock that onServiceResolved holds.
     */
    private ConcurrentHashMap<String, Device> serviceDevices = new ConcurrentHashMap<String, Device>();


    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Log.e("ResolutionListener", "Resolve failed" + errorCode);

        // Error code 3 is NsdManager.FAILURE_ALREADY_ACTIVE; only services already in the map fire
        // fireDeviceReady, and any other failure is just logged.
        if (errorCode == 3 && serviceDevices.get(serviceInfo.getServiceName()) != null) {

            DeviceStore.getInstance().fireDeviceReady(serviceDevices.get(serviceInfo.getServiceName()));

        }

    }

    @Override
    public synchronized void onServiceResolved(NsdServiceInfo serviceInfo) {
        Log.e("ResolutionListener", "Resolve Succeeded. " + serviceInfo.getHost().getHostName() + " -- " + serviceInfo.getHost().getHostAddress());
        Log.e("ResolutionListener", "Resolve done with service. " + serviceInfo.getServiceName());

        // Service name format: <type>-<deviceId>-<encoded check data>
        String serviceName = serviceInfo.getServiceName();

        // "SWITCH-abc-p1-p2" gives type "SWITCH", id "abc" and check data "p1-p2" after rejoining;
        // names with fewer parts leave empty strings and contentvalid false.
        StringTokenizer tokens = new StringTokenizer(serviceName, "-");
        String deivceType = "";

        if (tokens.hasMoreTokens()) {

            deivceType = tokens.nextToken();

        }


        String deviceId = "";

        if (tokens.hasMoreTokens()) {

            deviceId = tokens.nextToken();

        }


        boolean contentvalid = false;
        if (tokens.hasMoreTokens()) {

            String hashData = tokens.nextToken();

            while (tokens.hasMoreTokens()) {

                hashData = hashData + "-" + tokens.nextToken();
            }

            String data = DataControl.decode(hashData, DataControl.retrieveCorrectKey()).trim();

            if (data.equals("x")) {
                Log.e("resolutionhandler", "Found device with local key device id " + deviceId + "  is true");
                contentvalid = true;
            } else {

                data = DataControl.decode(hashData, DataControl.retrieveDefaultKey()).trim();

                if (data.equals("x")) {
                    Log.e("resolutionhandler", "Found device with global key device id " + deviceId + "  is true");
                    contentvalid = true;
                }
            }

        }


        RemDevice remdevice = StorageHandler.getInstance().getRemDeviceStorage().getRemDevice(deviceId);

        // Ignore devices that were removed only a short while ago
        if (remdevice != null && System.currentTimeMillis() < remdevice.getDelTime() + 100000) {

            Log.e("DiscoveryListener", "Just delected " + deviceId);
            contentvalid = false;
        }


        if (remdevice != null && System.currentTimeMillis() > remdevice.getDelTime() + 100000) {

            StorageHandler.getInstance().getRemDeviceStorage().removeRemDevice(deviceId);
        }


        Device device = DeviceStore.getInstance().getDevice(deviceId);


        // Creation needs no stored device, valid check data and a type containing SWITCH, IRBLAST
        // or SENSOR.
        if (device == null && contentvalid == true && (deivceType.contains("SWITCH") ||
                deivceType.contains("IRBLAST") || deivceType.contains("SENSOR"))) {

            Log.e("ResolutionListener", "creating device with . " + deivceType + " -- " + deviceId);

            String myhomeid = UserManager.getInstance().getHandler().getUserId();
            device = new Device();
            device.setDeviceId(deviceId);

            if (myhomeid != null) {
                device.setOwnerId(myhomeid);
            }

            // Must come before the "myhome" lookup so the first device can create the property and
            // then join it.
            ensureHomeProperty(device.getDeviceId());

            Property property = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome");

            if (property != null) {

                device.setPropertyId(property.getPropertyId());
            }


            device.setDeviceType(deivceType);
            device.setHostName(serviceInfo.getHost().getHostAddress());

            device.setConnectionState(true);
            device.setLastAlive(System.currentTimeMillis());

            DeviceStore.getInstance().setDevice(deviceId, device);


            // Kept so that onResolveFailed can later fire readiness for this device.
            serviceDevices.put(serviceInfo.getServiceName(), device);

        } else if (deivceType.contains("SWITCH") || deivceType.contains("IRBLAST") || deivceType.contains("SENSOR")) {
            device = DeviceStore.getInstance().getDevice(deviceId);

            if (device == null || !contentvalid) {
                return;
            }

            serviceDevices.put(serviceInfo.getServiceName(), device);
            // Replaces the stored host with the resolved address and saves it through device
            // storage.
            device.setHostName(serviceInfo.getHost().getHostAddress());

            StorageHandler.getInstance().getDeviceStorage().modifyDevice(device);

        }

    }

    /**
     * Same rule as in DiscoveryListener: creates "myhome" only when it is missing and device
     * storage is empty, with id deviceId + "--" + current millis, e.g. "abc--5000".
     */
    private void ensureHomeProperty(String deviceId) {

        Property property = StorageHandler.getInstance().getPropertyStorage().getProperty("myhome");

        if (property == null) {

            if (StorageHandler.getInstance().getDeviceStorage().getDevices().size() == 0) {

                property = new Property();
                property.setPropertyId(deviceId + "--" + System.currentTimeMillis());

                if (UserManager.getInstance().getHandler().getUserId() != null) {
                    property.setOwnerId(UserManager.getInstance().getHandler().getUserId());
                }
                StorageHandler.getInstance().getPropertyStorage().setProperty("myhome", property);
            }
        }
    }

}
