/*
 * Stand-in for the cloud service: a small HTTP server on 127.0.0.1 that the app reaches through
 * RESTUtil when the system property cloud.base points at it (e.g. -Dcloud.base=http://127.0.0.1:8080).
 * Not the service itself. Written from the app's own cloud jobs (service/cloudsvc, WifiStateNotifier):
 * every call is a POST of a JSON body carrying userId, token and an "action"; the stand-in keeps,
 * per userId, what the app posts (devices, property, notification groups, preferences, scenes,
 * rule actions, event rules, timed rules) and answers reads from it. It records every device
 * state it is sent with the time it arrived and answers the analytics call from those records.
 * It commands no device and sends nothing anywhere.
 *
 * Run on its own:  java -cp <classes>:<android-all jar (org.json)> cloud.CloudStandIn [port]
 * From tests:      CloudStandIn c = new CloudStandIn(); int port = c.start(0); ... c.stop();
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CloudStandIn {

    /** One device state as it arrived: which device, when (ms), the state object and its sender. */
    public static final class StateRecord {
        public final String deviceId;
        public final long time;
        public final JSONObject state;
        public final String userId;

        StateRecord(String deviceId, long time, JSONObject state, String userId) {
            this.deviceId = deviceId;
            this.time = time;
            this.state = state;
            this.userId = userId;
        }
    }

    /** Everything kept for one user, each map keyed by the id the app sends. */
    public static final class UserStore {
        public final Map<String, JSONObject> devices = new LinkedHashMap<>();
        public final Map<String, JSONObject> properties = new LinkedHashMap<>();
        public final Map<String, Object> preferences = new LinkedHashMap<>();
        public final Map<String, JSONObject> scenes = new LinkedHashMap<>();
        public final Map<String, JSONObject> ruleActions = new LinkedHashMap<>();
        public final Map<String, JSONObject> eventRules = new LinkedHashMap<>();
        public final Map<String, JSONObject> eventRulesV2 = new LinkedHashMap<>();
        public final Map<String, JSONObject> timedRules = new LinkedHashMap<>();
        public final Map<String, JSONObject> timedRulesV2 = new LinkedHashMap<>();
        public final List<StateRecord> stateHistory = new ArrayList<>();
    }

    /** A notification group: its owner and the registration ids in it. */
    public static final class NotificationGroup {
        public final String ownerId;
        public final Set<String> registrationIds = new LinkedHashSet<>();

        NotificationGroup(String ownerId) {
            this.ownerId = ownerId;
        }
    }

    private final Map<String, UserStore> users = new HashMap<>();
    private final Map<String, NotificationGroup> notificationGroups = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        CloudStandIn cloud = new CloudStandIn();
        int bound = cloud.start(port);
        System.out.println("Cloud stand-in listening on http://127.0.0.1:" + bound
                + "  (run the app with -Dcloud.base=http://127.0.0.1:" + bound + ")");
    }

    /** Starts listening on 127.0.0.1:port (0 picks a free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the value for -Dcloud.base. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** What is kept for userId (created empty when unknown). Lock on this stand-in while reading. */
    public synchronized UserStore store(String userId) {
        UserStore store = users.get(userId);
        if (store == null) {
            store = new UserStore();
            users.put(userId, store);
        }
        return store;
    }

    public synchronized Map<String, NotificationGroup> notificationGroups() {
        return new LinkedHashMap<>(notificationGroups);
    }

    /** Every request received, as "path body", in arrival order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, new JSONObject().put("status", 405).put("message", "Only POST is served"));
                return;
            }
            String body = readBody(exchange.getRequestBody());
            JSONObject response;
            synchronized (this) {
                requests.add(path + " " + body);
                JSONObject request;
                try {
                    request = new JSONObject(body);
                } catch (JSONException e) {
                    reply(exchange, 400, new JSONObject().put("status", 400).put("message", "Body is not a JSON object"));
                    return;
                }
                response = dispatch(path, request);
            }
            if (response == null) {
                reply(exchange, 404, new JSONObject().put("status", 404).put("message", "Unknown path " + path));
            } else {
                reply(exchange, 200, response);
            }
        } catch (JSONException | RuntimeException e) {
            reply(exchange, 500, "{\"status\":500}");
        } finally {
            exchange.close();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject dispatch(String path, JSONObject request) throws JSONException {
        String userId = request.optString("userId", "");
        String token = request.optString("token", "");
        String action = request.optString("action", "");
        switch (path) {
            case "/api/device":
            case "/api/property":
            case "/api/notification":
            case "/api/preferences":
            case "/api/scenes":
            case "/rules/ruleactions":
            case "/rules/ruleevents":
            case "/rules/ruletimed":
            case "/qi/analytics":
                break;
            default:
                return null;
        }
        if (userId.isEmpty() || token.isEmpty()) {
            return error(401, "userId and token are required");
        }
        UserStore store = store(userId);
        switch (path) {
            case "/api/device":
                return device(store, userId, action, request);
            case "/api/property":
                return property(store, action, request);
            case "/api/notification":
                return notification(userId, action, request);
            case "/api/preferences":
                return preferences(store, action, request);
            case "/api/scenes":
                return scenes(store, userId, action, request);
            case "/rules/ruleactions":
                return ruleActions(store, action, request);
            case "/rules/ruleevents":
                return rules(store, action, request, "v2".equals(request.optString("version"))
                        ? store.eventRulesV2 : store.eventRules, store.eventRules, store.eventRulesV2,
                        "eventRules", "eventRulesV2");
            default:
                if (path.equals("/rules/ruletimed")) {
                    return rules(store, action, request, "v2".equals(request.optString("version"))
                            ? store.timedRulesV2 : store.timedRules, store.timedRules, store.timedRulesV2,
                            "timedRules", "timedRulesV2");
                }
                return analytics(store, userId, action, request);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject error(int status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    // ---- devices ----

    private JSONObject device(UserStore store, String userId, String action, JSONObject request) throws JSONException {
        switch (action) {
            case "CREATE":
            case "SET": {
                JSONObject posted = request.optJSONObject("device");
                if (posted == null || posted.optString("deviceId", "").isEmpty()) {
                    return error(400, "device with a deviceId is required");
                }
                String deviceId = posted.getString("deviceId");
                JSONObject stored = store.devices.get(deviceId);
                if (stored == null || action.equals("CREATE")) {
                    stored = new JSONObject();
                }
                // SET updates the fields it carries; CREATE stores the device as sent.
                for (Iterator<String> keys = posted.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    stored.put(key, posted.get(key));
                }
                // the fields every device record has, for a device first sent without them
                putDefault(stored, "name", "");
                putDefault(stored, "make", "");
                putDefault(stored, "deviceLocation", "");
                putDefault(stored, "deviceInfo", new JSONObject().put("extra", new JSONObject()));
                putDefault(stored, "deviceState", new JSONObject());
                putDefault(stored, "connectionState", false);
                putDefault(stored, "deviceChangeCounter", 0);
                store.devices.put(deviceId, stored);
                JSONObject state = posted.optJSONObject("deviceState");
                if (state != null) {
                    store.stateHistory.add(new StateRecord(deviceId, System.currentTimeMillis(), copy(state), userId));
                }
                return ok();
            }
            case "DELETE": {
                JSONObject posted = request.optJSONObject("device");
                String deviceId = posted == null ? "" : posted.optString("deviceId", "");
                if (store.devices.remove(deviceId) == null) {
                    return error(404, "Device not found");
                }
                return ok();
            }
            case "GET": {
                String deviceId = request.optString("deviceId", "");
                JSONArray list = new JSONArray();
                for (JSONObject d : store.devices.values()) {
                    if (deviceId.isEmpty() || deviceId.equals(d.optString("deviceId"))) {
                        list.put(copy(d));
                    }
                }
                return ok().put("device", list);
            }
            default:
                return error(400, "Unknown device action " + action);
        }
    }

    private static void putDefault(JSONObject o, String key, Object value) throws JSONException {
        if (o.isNull(key)) {
            o.put(key, value);
        }
    }

    // ---- property ----

    private JSONObject property(UserStore store, String action, JSONObject request) throws JSONException {
        switch (action) {
            case "GET": {
                JSONArray list = new JSONArray();
                for (JSONObject p : store.properties.values()) {
                    list.put(copy(p));
                }
                return ok().put("property", list);
            }
            case "CREATE":
            case "SET": {
                JSONObject posted = request.optJSONObject("property");
                if (posted == null || posted.optString("propertyId", "").isEmpty()) {
                    return error(400, "property with a propertyId is required");
                }
                String propertyId = posted.getString("propertyId");
                JSONObject stored = store.properties.get(propertyId);
                if (stored == null || action.equals("CREATE")) {
                    stored = new JSONObject();
                }
                for (Iterator<String> keys = posted.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    stored.put(key, posted.get(key));
                }
                store.properties.put(propertyId, stored);
                return ok();
            }
            default:
                return error(400, "Unknown property action " + action);
        }
    }

    // ---- notification groups ----

    private JSONObject notification(String userId, String action, JSONObject request) throws JSONException {
        List<String> ids = new ArrayList<>();
        JSONArray posted = request.optJSONArray("registration_ids");
        if (posted != null) {
            for (int i = 0; i < posted.length(); i++) {
                if (!posted.isNull(i)) {
                    ids.add(posted.getString(i));
                }
            }
        }
        switch (action) {
            case "CREATE": {
                String key = "nk-" + UUID.randomUUID();
                NotificationGroup group = new NotificationGroup(userId);
                group.registrationIds.addAll(ids);
                notificationGroups.put(key, group);
                return ok().put("notification_key", key);
            }
            case "ADD": {
                String key = request.optString("notkey", "");
                NotificationGroup group = notificationGroups.get(key);
                if (group == null || !group.ownerId.equals(userId)) {
                    return error(404, "Notification key not found");
                }
                group.registrationIds.addAll(ids);
                return ok().put("notification_key", key);
            }
            case "VERIFY": {
                for (Map.Entry<String, NotificationGroup> e : notificationGroups.entrySet()) {
                    if (e.getValue().ownerId.equals(userId) && e.getValue().registrationIds.containsAll(ids)) {
                        return ok().put("notification_key", e.getKey());
                    }
                }
                return error(404, "Registration id is in no notification group of this user");
            }
            default:
                return error(400, "Unknown notification action " + action);
        }
    }

    // ---- preferences ----

    private JSONObject preferences(UserStore store, String action, JSONObject request) throws JSONException {
        String key = request.optString("key", "");
        if (key.isEmpty()) {
            return error(400, "key is required");
        }
        switch (action) {
            case "GET": {
                Object value = store.preferences.get(key);
                return ok().put("preferencesMap", value == null ? new JSONObject() : new JSONObject(value.toString()));
            }
            case "SET": {
                JSONObject value = request.optJSONObject("value");
                if (value == null) {
                    return error(400, "value must be a JSON object");
                }
                store.preferences.put(key, copy(value));
                return ok();
            }
            default:
                return error(400, "Unknown preferences action " + action);
        }
    }

    // ---- scenes ----

    private JSONObject scenes(UserStore store, String userId, String action, JSONObject request) throws JSONException {
        JSONObject posted = request.optJSONObject("scene");
        switch (action) {
            case "CREATE": {
                if (posted == null || posted.optString("sceneId", "").isEmpty()) {
                    return error(400, "scene with a sceneId is required");
                }
                String sceneId = posted.getString("sceneId");
                if (store.scenes.containsKey(sceneId)) {
                    return new JSONObject().put("result", "Failure").put("message", "Scene already exists");
                }
                store.scenes.put(sceneId, copy(posted));
                return ok().put("result", "Success");
            }
            case "SET": {
                if (posted == null || posted.optString("sceneId", "").isEmpty()) {
                    return error(400, "scene with a sceneId is required");
                }
                String sceneId = posted.getString("sceneId");
                JSONObject stored = store.scenes.get(sceneId);
                if (stored == null) {
                    stored = new JSONObject();
                }
                for (Iterator<String> keys = posted.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    stored.put(key, posted.get(key));
                }
                store.scenes.put(sceneId, stored);
                return ok().put("result", "Success");
            }
            case "DELETE": {
                String sceneId = posted == null ? "" : posted.optString("sceneId", "");
                if (store.scenes.remove(sceneId) == null) {
                    return error(401, "Scene not found");
                }
                return ok().put("result", "Success");
            }
            case "GET": {
                JSONObject scene = store.scenes.get(request.optString("sceneId", ""));
                if (scene == null) {
                    return new JSONObject().put("result", "Failure").put("message", "Scene not found");
                }
                return new JSONObject().put("result", "Success").put("scene", new JSONArray().put(copy(scene)));
            }
            case "PULL": {
                JSONArray list = new JSONArray();
                for (JSONObject scene : store.scenes.values()) {
                    list.put(copy(scene));
                }
                return new JSONObject().put("result", "Success").put("scene", list);
            }
            default:
                return error(400, "Unknown scene action " + action);
        }
    }

    // ---- rules ----

    private JSONObject ruleActions(UserStore store, String action, JSONObject request) throws JSONException {
        switch (action) {
            case "ADD":
            case "MOD":
            case "DEL": {
                JSONArray posted = request.optJSONArray("actions");
                if (posted == null) {
                    return error(400, "actions array is required");
                }
                for (int i = 0; i < posted.length(); i++) {
                    JSONObject a = posted.getJSONObject(i);
                    String actionId = a.optString("actionId", "");
                    if (action.equals("DEL")) {
                        store.ruleActions.remove(actionId);
                    } else {
                        store.ruleActions.put(actionId, copy(a));
                    }
                }
                return ok();
            }
            case "GET": {
                return ok().put("details", new JSONObject()
                        .put("actions", byProperty(store.ruleActions, request.optString("propertyId", null))));
            }
            default:
                return error(400, "Unknown rule action " + action);
        }
    }

    /**
     * Event and timed rules: ADD/MOD store each posted rule by ruleId in the list its version
     * names, DEL removes them, GET answers the property's rules of both versions.
     */
    private JSONObject rules(UserStore store, String action, JSONObject request, Map<String, JSONObject> target,
                             Map<String, JSONObject> v1, Map<String, JSONObject> v2,
                             String v1Name, String v2Name) throws JSONException {
        switch (action) {
            case "ADD":
            case "MOD":
            case "DEL": {
                JSONArray posted = request.optJSONArray("rules");
                if (posted == null) {
                    return error(400, "rules array is required");
                }
                for (int i = 0; i < posted.length(); i++) {
                    JSONObject r = posted.getJSONObject(i);
                    String ruleId = r.optString("ruleId", "");
                    if (action.equals("DEL")) {
                        target.remove(ruleId);
                    } else {
                        target.put(ruleId, copy(r));
                    }
                }
                return ok();
            }
            case "GET": {
                String propertyId = request.optString("propertyId", null);
                JSONArray first = byProperty(v1, propertyId);
                JSONArray second = byProperty(v2, propertyId);
                return ok().put("details", new JSONObject().put(v1Name, first).put(v2Name, second))
                        .put(v2Name, new JSONArray(second.toString()));
            }
            default:
                return error(400, "Unknown rule action " + action);
        }
    }

    private static JSONArray byProperty(Map<String, JSONObject> items, String propertyId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject item : items.values()) {
            if (propertyId == null || propertyId.equals(item.optString("propertyId", null))) {
                list.put(copy(item));
            }
        }
        return list;
    }

    // ---- analytics ----

    /**
     * DEVICE_OPERATION: for the device, every change of each sub-device value (each key of the
     * device states it was sent) inside [startTime, endTime] (seconds), oldest first, as
     * {"result":{"deviceId":..,"states":[{"sdn":key,"sdnStates":[{"tse":secs,"ns":value,"lmb":userId}]}]}}
     * (a boolean value as "1"/"0").
     * A device it was never sent a state for answers {"result":"Failure"}.
     */
    private JSONObject analytics(UserStore store, String userId, String action, JSONObject request) throws JSONException {
        if (!action.equals("DEVICE_OPERATION")) {
            return error(400, "Unknown analytics action " + action);
        }
        String deviceId = request.optString("deviceId", "");
        long start = request.optLong("startTime", 0L);
        long end = request.optLong("endTime", Long.MAX_VALUE);
        Map<String, String> last = new HashMap<>();
        Map<String, JSONArray> bySdn = new LinkedHashMap<>();
        boolean known = false;
        for (StateRecord record : store.stateHistory) {
            if (!record.deviceId.equals(deviceId)) {
                continue;
            }
            known = true;
            long secs = record.time / 1000;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = record.state.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            for (String sdn : keys) {
                Object raw = record.state.get(sdn);
                // the report charts whole numbers: a boolean state (gas, motion) counts as 1 or 0
                String value = raw instanceof Boolean ? ((Boolean) raw ? "1" : "0") : String.valueOf(raw);
                if (value.equals(last.get(sdn))) {
                    continue;
                }
                last.put(sdn, value);
                if (secs < start || secs > end) {
                    continue;
                }
                JSONArray states = bySdn.get(sdn);
                if (states == null) {
                    states = new JSONArray();
                    bySdn.put(sdn, states);
                }
                states.put(new JSONObject().put("tse", secs).put("ns", value).put("lmb", record.userId));
            }
        }
        if (!known) {
            return new JSONObject().put("result", "Failure");
        }
        JSONArray states = new JSONArray();
        for (Map.Entry<String, JSONArray> e : bySdn.entrySet()) {
            states.put(new JSONObject().put("sdn", e.getKey()).put("sdnStates", e.getValue()));
        }
        return new JSONObject().put("result", new JSONObject().put("deviceId", deviceId).put("states", states));
    }
}
