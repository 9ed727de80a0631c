/*
 * Stand-in for the WiFi devices (switches, sensors, IR blasters), not the firmware: a small CoAP
 * server built on Eclipse Californium that listens on loopback only. Each device it holds has a
 * type, an id, a key and a state JSON, and a loopback address of its own (the first one
 * 127.0.0.1), so several devices can share the app's fixed CoAP port 5683. It answers the app's
 * POST /v1/f/<fn> calls (getSwitch, setSwitch, setRule, setWifi, setDeviceAlarm, enablecloud,
 * factoryreset, and setRecording for an IRBLAST), applies and keeps the state it is sent, records
 * the last IR command, rule, WiFi record, alarm and cloud setting it got, and sends the app its
 * state packets {"deviceData":"<encoded {deviceId, deviceState, deviceChangeCounter}>"} over UDP
 * to 127.0.0.1:6789 (or to a multicast group on the loopback interface only, TTL 0). Payloads go
 * through the app's own DataControl with the device's key (the default key until a setWifi or
 * enablecloud hands it the home key). Nothing is sent off this machine.
 *
 * Run alone: java -cp <test classpath> device.DeviceStandIn SWITCH-542721 IRBLAST-777@127.0.0.2
 * (a device is TYPE-ID[@HOST][=STATEJSON]; -Ddevice.coap.port, -Ddevice.packet.host,
 * -Ddevice.packet.port change the CoAP port and where the state packets go).
 */
package device;

import com.jalbenix.app.quarkifihome.util.DataControl;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.network.Endpoint;
import org.eclipse.californium.core.server.resources.CoapExchange;
import org.eclipse.californium.elements.config.Configuration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DeviceStandIn {

    /** The service type the app discovers (NetworkServiceActivator). */
    public static final String SERVICE_TYPE = "_http._tcp";
    public static final int DEFAULT_COAP_PORT = 5683;
    public static final String DEFAULT_PACKET_HOST = "127.0.0.1";
    public static final int DEFAULT_PACKET_PORT = 6789;

    private static final String[] FUNCTIONS = {
            "getSwitch", "setSwitch", "setRule", "setWifi", "setDeviceAlarm", "enablecloud",
            "factoryreset", "setRecording"
    };

    /** One device: what it holds and what it was last sent. */
    public static class Device {
        public final String type;
        public final String id;
        public final String host;
        private final String initialState;
        private volatile String key;
        private JSONObject state;
        private long changeCounter;
        private volatile boolean answering = true;
        private volatile String lastIrCommand;
        private volatile JSONObject lastRule;
        private volatile JSONObject lastWifi;
        private volatile JSONObject lastAlarm;
        private volatile JSONObject lastCloud;
        private volatile boolean recording;
        private volatile JSONArray recordedCode = new JSONArray();
        private volatile int factoryResets;

        Device(String type, String id, String host, String stateJson, String key) throws JSONException {
            this.type = type;
            this.id = id;
            this.host = host;
            this.initialState = stateJson;
            this.state = new JSONObject(stateJson);
            this.key = key;
        }

        public boolean isIrBlaster() {
            return type.contains("IRBLAST");
        }

        public synchronized String getState() {
            return state.toString();
        }

        public synchronized long getChangeCounter() {
            return changeCounter;
        }

        public String getKey() {
            return key;
        }

        public boolean isAnswering() {
            return answering;
        }

        public String getLastIrCommand() {
            return lastIrCommand;
        }

        public JSONObject getLastRule() {
            return lastRule;
        }

        public JSONObject getLastWifi() {
            return lastWifi;
        }

        public JSONObject getLastAlarm() {
            return lastAlarm;
        }

        public JSONObject getLastCloud() {
            return lastCloud;
        }

        public boolean isRecording() {
            return recording;
        }

        public int getFactoryResets() {
            return factoryResets;
        }

        /** The text the device's state packet and getSwitch answer carry, before encoding. */
        synchronized String stateMessage() throws JSONException {
            JSONObject message = new JSONObject();
            message.put("deviceId", type + "-" + id);
            message.put("deviceState", new JSONObject(state.toString()));
            message.put("deviceChangeCounter", changeCounter);
            return message.toString();
        }

        /** Puts every key of the update into the state, keeping the keys it does not name. */
        synchronized void apply(JSONObject update) throws JSONException {
            Iterator<String> keys = update.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                state.put(name, update.get(name));
            }
            changeCounter++;
        }

        synchronized void replace(JSONObject newState) {
            state = newState;
            changeCounter++;
        }

        synchronized void reset() throws JSONException {
            state = new JSONObject(initialState);
            changeCounter++;
            key = DataControl.retrieveDefaultKey();
            lastWifi = null;
            lastCloud = null;
            lastRule = null;
            factoryResets++;
        }

        /** Decodes with the device's key, then with the default key; null if neither gives JSON. */
        JSONObject open(String payload) {
            String[] keys = {key, DataControl.retrieveDefaultKey()};
            for (String k : keys) {
                String text = DataControl.decode(payload, k).trim();
                if (text.startsWith("{")) {
                    try {
                        return new JSONObject(text);
                    } catch (JSONException e) {
                        // try the next key
                    }
                }
            }
            return null;
        }
    }

    /** What a device would announce over mDNS, for the app's NsdManager listeners. */
    public static class Service {
        public final String serviceType;
        public final String serviceName;
        public final String host;
        public final int port;

        Service(String serviceType, String serviceName, String host, int port) {
            this.serviceType = serviceType;
            this.serviceName = serviceName;
            this.host = host;
            this.port = port;
        }

        public String toString() {
            return serviceName + " " + serviceType + " " + host + ":" + port;
        }
    }

    private final int port;
    private final Configuration config = Configuration.createStandardWithoutFile();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Device> devicesByHost = new ConcurrentHashMap<>();
    private CoapServer server;
    private String packetHost = DEFAULT_PACKET_HOST;
    private int packetPort = DEFAULT_PACKET_PORT;
    private ScheduledExecutorService heartbeat;

    public DeviceStandIn() {
        this(DEFAULT_COAP_PORT);
    }

    public DeviceStandIn(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    /** Where the state packets go: a loopback address, or a multicast group sent on loopback. */
    public synchronized void setPacketTarget(String host, int port) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress() && !address.isMulticastAddress()) {
            throw new IOException("state packets stay on this machine: " + host);
        }
        this.packetHost = host;
        this.packetPort = port;
    }

    public synchronized void start() {
        if (server != null) {
            return;
        }
        server = new CoapServer(config);
        CoapResource v1 = new CoapResource("v1");
        CoapResource f = new CoapResource("f");
        for (String function : FUNCTIONS) {
            f.add(new FunctionResource(function));
        }
        v1.add(f);
        server.add(v1);
        for (Device device : devices.values()) {
            server.addEndpoint(endpointFor(device.host));
        }
        server.start();
    }

    public synchronized void stop() {
        if (heartbeat != null) {
            heartbeat.shutdownNow();
            heartbeat = null;
        }
        if (server != null) {
            server.destroy();
            server = null;
        }
    }

    /** Pushes every answering device's state packet every given number of seconds. */
    public synchronized void startHeartbeat(int seconds) {
        if (heartbeat != null) {
            heartbeat.shutdownNow();
        }
        heartbeat = Executors.newSingleThreadScheduledExecutor();
        heartbeat.scheduleAtFixedRate(new Runnable() {
            public void run() {
                for (Device device : devices.values()) {
                    pushState(device.id);
                }
            }
        }, seconds, seconds, TimeUnit.SECONDS);
    }

    /** Adds a device on the next free loopback address (127.0.0.1, 127.0.0.2, ...) with the default key. */
    public Device addDevice(String type, String id, String stateJson) throws IOException {
        String host = null;
        for (int i = 1; host == null; i++) {
            if (!devicesByHost.containsKey("127.0.0." + i)) {
                host = "127.0.0." + i;
            }
        }
        return addDevice(type, id, stateJson, host, DataControl.retrieveDefaultKey());
    }

    public synchronized Device addDevice(String type, String id, String stateJson, String host, String key) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) {
            throw new IOException("devices listen on loopback only: " + host);
        }
        Device device;
        try {
            device = new Device(type, id, address.getHostAddress(), stateJson, key);
        } catch (JSONException e) {
            throw new IOException("bad state for " + id + ": " + e.getMessage());
        }
        devices.put(id, device);
        if (devicesByHost.put(device.host, device) == null && server != null) {
            Endpoint endpoint = endpointFor(device.host);
            server.addEndpoint(endpoint);
            endpoint.start();
        }
        return device;
    }

    public Device getDevice(String id) {
        return devices.get(id);
    }

    /** A stopped device neither answers nor sends packets. */
    public void stopDevice(String id) {
        devices.get(id).answering = false;
    }

    public void startDevice(String id) {
        devices.get(id).answering = true;
    }

    public void setKey(String id, String key) {
        devices.get(id).key = key;
    }

    /** Replaces the device's state (as if switched by hand) and pushes its state packet. */
    public void setState(String id, String stateJson) throws JSONException {
        Device device = devices.get(id);
        device.replace(new JSONObject(stateJson));
        pushState(id);
    }

    /** The code an IR blaster hands back on getSwitch, as if captured from a remote. */
    public void setRecordedCode(String id, int[] rawData) {
        JSONArray code = new JSONArray();
        for (int value : rawData) {
            code.put(value);
        }
        devices.get(id).recordedCode = code;
    }

    /** The name the device announces: TYPE-ID-<"x" encoded with its key>. */
    public String serviceName(String id) {
        Device device = devices.get(id);
        return device.type + "-" + device.id + "-" + DataControl.encode("x", device.key);
    }

    public Service service(String id) {
        return new Service(SERVICE_TYPE, serviceName(id), devices.get(id).host, port);
    }

    /** Sends the device's state packet to the app; false if the device is stopped or sending failed. */
    public boolean pushState(String id) {
        Device device = devices.get(id);
        if (device == null || !device.answering) {
            return false;
        }
        try {
            JSONObject packet = new JSONObject();
            packet.put("deviceData", DataControl.encode(device.stateMessage(), device.key));
            send(device.host, packet.toString());
            return true;
        } catch (IOException | JSONException e) {
            System.err.println("DeviceStandIn: failed to send state of " + id + ": " + e.getMessage());
            return false;
        }
    }

    /** Sends the occupancy packet {"status":n} that MessageReceiver reads. */
    public boolean sendOccupancy(int occupants) {
        try {
            send(DEFAULT_PACKET_HOST, "{\"status\":" + occupants + "}");
            return true;
        } catch (IOException e) {
            System.err.println("DeviceStandIn: failed to send occupancy: " + e.getMessage());
            return false;
        }
    }

    private void send(String fromHost, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        InetAddress target = InetAddress.getByName(packetHost);
        InetSocketAddress from = new InetSocketAddress(InetAddress.getByName(fromHost), 0);
        if (target.isMulticastAddress()) {
            try (MulticastSocket socket = new MulticastSocket(from)) {
                socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(fromHost)));
                socket.setTimeToLive(0);
                socket.send(new DatagramPacket(data, data.length, target, packetPort));
            }
        } else {
            try (DatagramSocket socket = new DatagramSocket(from)) {
                socket.send(new DatagramPacket(data, data.length, target, packetPort));
            }
        }
    }

    private Endpoint endpointFor(String host) {
        return new CoapEndpoint.Builder()
                .setConfiguration(config)
                .setInetSocketAddress(new InetSocketAddress(host, port))
                .build();
    }

    private class FunctionResource extends CoapResource {

        FunctionResource(String name) {
            super(name);
        }

        @Override
        public void handlePOST(CoapExchange exchange) {
            InetSocketAddress local = exchange.advanced().getEndpoint().getAddress();
            Device device = devicesByHost.get(local.getAddress().getHostAddress());
            if (device == null || !device.answering) {
                return;
            }
            String payload = exchange.getRequestText();
            try {
                exchange.respond(handle(device, getName(), payload == null ? "" : payload));
            } catch (JSONException e) {
                exchange.respond("ERROR");
            }
        }

        private String handle(Device device, String function, String payload) throws JSONException {
            if (device.isIrBlaster() && (function.equals("getSwitch") || function.equals("setSwitch") || function.equals("setRecording"))) {
                return handleIr(device, function, payload);
            }
            if (function.equals("getSwitch")) {
                return DataControl.encode(device.stateMessage(), device.key);
            }
            JSONObject request = device.open(payload);
            if (request == null) {
                return "ERROR";
            }
            switch (function) {
                case "setSwitch":
                    device.apply(request);
                    pushState(device.id);
                    return DataControl.encode(device.stateMessage(), device.key);
                case "setRule":
                    device.lastRule = request;
                    return "OK";
                case "setWifi":
                    device.lastWifi = request;
                    if (!request.isNull("css")) {
                        device.key = request.getString("css");
                    }
                    return "OK";
                case "setDeviceAlarm":
                    device.lastAlarm = request;
                    return "OK";
                case "enablecloud":
                    device.lastCloud = request;
                    if (!request.isNull("ccs")) {
                        device.key = request.getString("ccs");
                    }
                    return "OK";
                case "factoryreset":
                    device.reset();
                    return "OK";
                default:
                    return "ERROR";
            }
        }

        /** IR blasters take plain text: JSON IR/AC commands, RECORD/STOPRECORD, and give back the captured code. */
        private String handleIr(Device device, String function, String payload) throws JSONException {
            switch (function) {
                case "setRecording":
                    device.recording = payload.trim().equals("RECORD");
                    return "OK";
                case "getSwitch":
                    JSONObject code = new JSONObject();
                    code.put("rawData", device.recordedCode);
                    return code.toString();
                default:
                    String command = payload.trim();
                    if (!command.startsWith("{")) {
                        JSONObject decoded = device.open(command);
                        if (decoded == null) {
                            return "ERROR";
                        }
                        command = decoded.toString();
                    }
                    device.lastIrCommand = command;
                    return "OK";
            }
        }
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn standIn = new DeviceStandIn(Integer.getInteger("device.coap.port", DEFAULT_COAP_PORT));
        standIn.setPacketTarget(System.getProperty("device.packet.host", DEFAULT_PACKET_HOST),
                Integer.getInteger("device.packet.port", DEFAULT_PACKET_PORT));
        List<String> specs = new ArrayList<>();
        for (String arg : args) {
            for (String spec : arg.trim().split("[\\s,]+")) {
                if (!spec.isEmpty()) {
                    specs.add(spec);
                }
            }
        }
        if (specs.isEmpty()) {
            System.err.println("usage: DeviceStandIn TYPE-ID[@HOST][=STATEJSON] ...");
            System.exit(2);
        }
        for (String spec : specs) {
            String state = "{}";
            int eq = spec.indexOf('=');
            if (eq >= 0) {
                state = spec.substring(eq + 1);
                spec = spec.substring(0, eq);
            }
            String host = null;
            int at = spec.indexOf('@');
            if (at >= 0) {
                host = spec.substring(at + 1);
                spec = spec.substring(0, at);
            }
            int dash = spec.indexOf('-');
            String type = spec.substring(0, dash);
            String id = spec.substring(dash + 1);
            if (host == null) {
                standIn.addDevice(type, id, state);
            } else {
                standIn.addDevice(type, id, state, host, DataControl.retrieveDefaultKey());
            }
        }
        standIn.start();
        standIn.startHeartbeat(60);
        for (String spec : specs) {
            String id = spec.replaceAll("[@=].*", "");
            id = id.substring(id.indexOf('-') + 1);
            System.out.println("device " + standIn.service(id) + " coap://" + standIn.getDevice(id).host + ":" + standIn.getPort() + "/v1/f/");
            standIn.pushState(id);
        }
        System.out.println("DeviceStandIn running; state packets to " + standIn.packetHost + ":" + standIn.packetPort);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                standIn.stop();
            }
        });
        Thread.currentThread().join();
    }
}
