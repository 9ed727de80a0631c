/*
 * Receives UDP datagrams on a multicast group and applies device status reports to stored devices.
 * initialize or recreateHandler opens the socket, joins the group, clears the stop flag and starts
 * a ReceiveThread that blocks in listenLoop. Each datagram goes to MessageExecutor for
 * handleMessage, and occupancy reports are also parsed on the receive thread itself. stopListening
 * sets the flag and closes the socket, so the blocked receive throws, the loop sees the flag and
 * ends. The singleton is created eagerly, so MessageExecutor.pump runs when the class is first
 * loaded.
 */
package com.jalbenix.app.quarkifihome.service.network.endpoint;

import android.content.Context;
import android.os.HandlerThread;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.cache.DeviceCache;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.ServiceEndpoints;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.util.DataControl;
import com.jalbenix.app.quarkifihome.util.MessageExecutor;
import com.jalbenix.app.quarkifihome.util.WLANReport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver {

    private static MessageReceiver instance = new MessageReceiver();
    private InetAddress group;
    private MulticastSocket socket;

    /**
     * volatile because it is written by callers of stopListening and initialize and read by the
     * receive thread.
     */
    private volatile boolean stopRequested = false;

    private MessageReceiver() {

        MessageExecutor.pump();
    }

    private void listenLoop() {

        while (!stopRequested) {

            try {


                // A fresh 1024-byte buffer for each datagram; any bytes of a larger datagram past
                // 1024 are discarded by the socket.
                byte[] recv = new byte[1024];
                Log.e("MessageReceiver", "listening udp packets");
                DatagramPacket pack = new DatagramPacket(recv, recv.length);
                socket.receive(pack);

                Log.e("MessageReciger", "message received from " + pack.getAddress().getHostAddress());

                final String message = new String(pack.getData());

                final String ip = pack.getAddress().getHostAddress();
                // Parsing and device updates run on MessageExecutor, so the loop returns to
                // socket.receive quickly; message and ip are final so the Runnable can capture
                // them.
                MessageExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        handleMessage(message, ip);
                    }
                });


                Log.e("MessageReceiver", "received data " + message);
                // Occupancy reports, which start with {"status, are handled here as well as being
                // dispatched above; handleMessage skips them because they carry no deviceData.
                if (message.startsWith("{\"status")) {
                    try {
                        Log.e("MessageReceiver", "Recd from occupancy ");
                        JSONObject object = new JSONObject(message);
                        DeviceCache.getInstance().occupants = object.getInt("status");
                        // The stamp records when the occupant count was last refreshed.
                        DeviceCache.getInstance().occuStamp = System.currentTimeMillis();
                        Log.e("MessageReceiver", "Occu Vlue set is  " + DeviceCache.getInstance().occupants);
                    } catch (Exception e) {
                        Log.e("MessageReceiver", "json error in occupants");
                    }
                }

            } catch (Exception e) {
                Log.e("MessageReceiver", "Failed to receive multicast message " + e.getMessage());
            }
        }


    }

    public static MessageReceiver getInstance() {
        return instance;
    }

    /**
     * Returns false when the socket was never created, is not bound or has been closed.
     */
    public boolean checkUDPAlive() {

        if (socket == null || socket.isBound() == false || socket.isClosed() == true) {

            return false;
        }
        return true;
    }

    public void initialize(Context context) {

        try {
            group = InetAddress.getByName(ServiceEndpoints.MULTICAST_LISTENER_IP);

            socket = new MulticastSocket(ServiceEndpoints.MULTICAST_LISTENER_PORT);
            socket.joinGroup(group);

            Log.e("MessageReceiver", "Listening on multicast server");
            HandlerThread httpThread = new ReceiveThread("SOCK_RECV", 10);

            // Cleared before the thread starts so an earlier stopListening does not end the new
            // loop at once.
            stopRequested = false;

            httpThread.start();
        } catch (Exception e) {

            Log.e("MessageReceiver", "Failed to start multicast receiver " + e.getMessage());
        }
    }

    /**
     * Repeats initialize's steps with a new socket and thread, then logs a restart.
     */
    public void recreateHandler() {

        try {
            group = InetAddress.getByName(ServiceEndpoints.MULTICAST_LISTENER_IP);

            socket = new MulticastSocket(ServiceEndpoints.MULTICAST_LISTENER_PORT);
            socket.joinGroup(group);

            Log.e("MessageReceiver", "Listening on multicast server");
            HandlerThread httpThread = new ReceiveThread("SOCK_RECV", 10);

            stopRequested = false;

            httpThread.start();

            Log.e("MessageReceiver", "Restarted server");
        } catch (Exception e) {

            Log.e("MessageReceiver", "Failed to start multicast receiver " + e.getMessage());
        }
    }

    /**
     * Blocks the calling thread until stopRequested is set; ReceiveThread calls it.
     */
    public void startListening() {


        listenLoop();


    }

    public void stopListening(boolean forced) {
        // The flag is set before the close so that the receive exception the close causes ends the
        // loop instead of being retried.
        stopRequested = true;
        try {
            InetAddress address = InetAddress.getByName(ServiceEndpoints.MULTICAST_LISTENER_IP);
            socket.leaveGroup(address);
            socket.close();
        } catch (IOException e) {
            Log.e("MessageReceiver", "Failed to stop listening message receiver " + e.getMessage());
        }

    }

    /**
     * Used only as a named thread: run is overridden to call the listen loop directly, so no
     * Looper is prepared.
     */
    private class ReceiveThread extends HandlerThread {

        public ReceiveThread(String name, int priority) {
            super(name, priority);
        }

        public void run() {

            startListening();


        }
    }

    /**
     * synchronized so executor tasks update devices one at a time. Only messages with a deviceData
     * field are used: it is decoded with the local key, parsed as JSON, and its state, change
     * counter and the sender IP are applied to the matching DeviceStore device.
     */
    private synchronized void handleMessage(String message, String ip) {


        try {
            JSONObject data = new JSONObject(message);

            boolean stateChange = false;

            if (data.isNull("deviceData") == false) {

                String key = DataControl.retrieveCorrectKey();

                message = DataControl.decode(data.getString("deviceData").toString(), key);

                JSONObject innerData = new JSONObject(message);

                // A result field is only logged; processing continues.
                if (innerData.isNull("result") == false) {

                    Log.e("process data", "error in recd data");
                }

                String fullDeviceId = (String) innerData.get("deviceId");

                // Format: <type>-<deviceId>; the type part is skipped
                StringTokenizer tokens = new StringTokenizer(fullDeviceId, "-");
                // "SWITCH-abc" yields "abc"; a single-token id leaves this empty.
                String deviceid = "";

                if (tokens.hasMoreTokens()) {

                    tokens.nextToken();

                }

                if (tokens.hasMoreTokens()) {

                    deviceid = tokens.nextToken();

                }

                // The state is kept as JSON text, so the change check below compares that text as
                // a string.
                String state = ((JSONObject) innerData.get("deviceState")).toString();

                Log.e("MessageReceiver","Device state received "+deviceid+" -- "+state);

                if (DeviceStore.getInstance().getDevice(deviceid) != null) {

                    Device registereddevice = DeviceStore.getInstance().getDevice(deviceid);



                    // The sender address replaces a stored host name that differs, which keeps the
                    // host current when a device's IP changes.
                    if(registereddevice.getHostName().equals(ip)==false) {
                        Log.e("MessageReceiver","IP not matching updating... "+deviceid+" -- "+state);
                        registereddevice.setHostName(ip);

                    }
                    registereddevice.setDeviceChangeCounter(innerData.getLong("deviceChangeCounter"));


                    // Mirrors the change counter into WLANReport's map under the device id.
                    WLANReport.getInstance().getMap().put(deviceid,registereddevice.getDeviceChangeCounter());

                    boolean connectionstateChange = false;
                    if(registereddevice.isConnectionState()==false) {
                        registereddevice.setConnectionState(true);
                        connectionstateChange = true;
                    }


                    registereddevice.setLastAlive(System.currentTimeMillis());


                    String oldstate = registereddevice.getDeviceState();

                    Log.e("MessageReceiver","Old state is  "+deviceid+" -- "+oldstate);

                    if (state.equals(oldstate) == false) {
                        Log.e("MessageReceiver","Device state change triggering "+deviceid+" -- "+state);
                        stateChange = true;
                        registereddevice.setDeviceState(state);
                    }

                    // Saved before any listener fires. Connection listeners fire only when the
                    // device was marked offline, state listeners only when the text differs, and
                    // they receive the old and new state.
                    StorageHandler.getInstance().getDeviceStorage().modifyDevice(registereddevice);

                    if (connectionstateChange == true) {
                        DeviceStore.getInstance().fireDeviceConnectionListeners(registereddevice, true);
                    }

                    if (stateChange) {
                        DeviceStore.getInstance().fireDeviceStateListeners(registereddevice, oldstate, registereddevice.getDeviceState());
                    }

                } else {
                    Log.e("MessageReceiver", "Failed to get device registered for device " + deviceid);
                }


            }


        } catch (JSONException e) {


            // Malformed JSON in the outer or the decoded message is logged with the message text,
            // and the message is dropped.
            Log.e("MessageReceiver", "Failed to json parse multicast message " + e.getMessage() + "--" + message);
        }

    }
}
