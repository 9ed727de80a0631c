package com.jalbenix.app.quarkifihome.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.network.controller.SwitchStateMap;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import org.json.JSONObject;

/**
 * QuarkMessagingService
 *
 *
 * Functional Behaviour:
 * -It is used to deal with the messages coming from cloud service
 *
 * Peripheral Behaviour:
 * - fires device store listeners
 */
public class QuarkMessagingService extends FirebaseMessagingService {




    /**
     * Applies device updates and deletions pushed from the cloud
     *
     * @param remoteMessage message received from the cloud
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Any failure, such as a missing key or a "device" value that is not valid JSON, lands in
        // the catch below, which logs it and ends handling of this message.
        try
        {
            Log.d("ContentValues", "From: " + remoteMessage.getFrom());

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Log.e("ContentValues", "Message data payload from cloud: " + remoteMessage.getData());

                String action = remoteMessage.getData().get("action");
                // The action is matched case-insensitively. A delete is handled on its own and
                // returns, so none of the update steps below run for it.
                if(action!=null && action.equalsIgnoreCase("DEVICE_DELETE")){
                    JSONObject d = new JSONObject(remoteMessage.getData().get("device"));
                    String deviceId = d.getString("deviceId");
                    Log.e("ContentValues", "Deleting device: " +deviceId);
                    //delete device
                    Device d1= StorageHandler.getInstance()
                            .getDeviceStorage()
                            .getDevice(deviceId);

                    // A delete for a device that is not stored locally is ignored.
                    if(d1!=null) {
                        // Marked "DEAD" before removal, the same way the cloud sync treats
                        // switches that vanished from the cloud list.
                        d1.setMake("DEAD");
                        DeviceStore.getInstance().removeDevice(d1);
                    }
                    return;
                }


                JSONObject device = new JSONObject(remoteMessage.getData().get("device"));
                String deviceId = device.getString("deviceId");
                //update progress state of a pending switch request
                if(SwitchStateMap.stateMap.get(deviceId) != null )
                {
                    // Any update for a device with a pending switch request ends that request. It
                    // becomes OFFLINE if the cloud reports the device disconnected, otherwise
                    // COMPLETE.
                    if(!device.getBoolean("connectionState")) {
                        if(SwitchStateMap.stateMap.get(deviceId) != null)
                            SwitchStateMap.stateMap.get(deviceId).setProgressType(SwitchStateMap.ProgressType.OFFLINE);
                    }
                    else
                    {
                        if(SwitchStateMap.stateMap.get(deviceId) != null)
                            SwitchStateMap.stateMap.get(deviceId).setProgressType(SwitchStateMap.ProgressType.COMPLETE);
                    }

                }
                // The two blocks below only act while the phone is away from home wifi; at home
                // they are skipped.
                boolean wifiAhome = WifiStateNotifier.getInstance().isAtAhome();
                Device d = StorageHandler.getInstance()
                        .getDeviceStorage()
                        .getDevice(deviceId);
                //handle lcc reset while away from home
                if(!wifiAhome && d!=null && !device.isNull("deviceChangeCounter") && device.getLong("deviceChangeCounter") == 0){
                    Log.e("ContentValues", "Reset LCC done");
                    d.setDeviceChangeCounter(device.getLong("deviceChangeCounter"));
                    StorageHandler.getInstance()
                            .getDeviceStorage()
                            .modifyDevice(d);
                }
                //sync connection state while away from home
                if(!wifiAhome && d!=null && d.isConnectionState() != device.getBoolean("connectionState")){

                    d.setConnectionState(device.getBoolean("connectionState"));
                    StorageHandler.getInstance()
                            .getDeviceStorage()
                            .modifyDevice(d);
                    DeviceStore.getInstance().fireDeviceConnectionListeners(d,d.isConnectionState());

                }
                // The change counter drops stale updates, while equal counters still apply.
                // Example: with local 7, a cloud 7 or 8 is applied and a cloud 6 is ignored.
                if(d!=null && !device.isNull("deviceChangeCounter") && d.getDeviceChangeCounter() <= device.getLong("deviceChangeCounter")) {
                    // keep the old state for the state change listeners

                    String oldState = d.getDeviceState();
                    // The deviceState value is stored as a string whatever its JSON type.
                    String messageYESNO = device.get("deviceState").toString();

                    Log.e("ContentValues", "Message Notification fire device update");

                    //actual update notification
                    d.setDeviceState(messageYESNO);
                    d.setDeviceChangeCounter(device.getLong("deviceChangeCounter"));

                    StorageHandler.getInstance()
                            .getDeviceStorage()
                            .modifyDevice(d);

                    // Listeners get the state captured before setDeviceState, together with the
                    // new one.
                    DeviceStore.getInstance().fireDeviceStateListeners(d, oldState, d.getDeviceState());
                }




            }

            // A notification payload is only logged.
            if (remoteMessage.getNotification() != null) {
                Log.e("ContentValues", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
        }
        catch(Exception e)
        {
            Log.e("ContentValues", "Failed to handle cloud message", e);
        }

    }

    @Override
    public void onNewToken(String s) {
        // The new messaging token is handed to UserManager.
        UserManager.getInstance().setFirebaseId(s);
    }
}
