/*
 * Collects fixed configuration as public static constants: remote HTTP and WebSocket endpoints,
 * local-network endpoints, a multicast group and port, scene names, automation option labels,
 * sensor type codes with their labels, and default numbers. The class is final and has no
 * behavior, so callers read the values directly. Scene.getDrawableImg matches scene ids against
 * the HOME, AWAY, MOVIE and NIGHT values defined here.
 */
package com.jalbenix.app.quarkifihome.service.model;

public final class ServiceEndpoints {

    // production
    public static final String PRODUCTION_API = "https://api.service.example";
    /**
     * PRODUCTION_QUARKS and QUARK_URL hold the same endpoint as separate literals, so editing one
     * leaves the other unchanged.
     */
    public static final String PRODUCTION_QUARKS = "ws://ws.service.example/api/quarks";


    // actual WS
    public static final String QUARK_URL="ws://ws.service.example/api/quarks";
    /**
     * The REST endpoints share one host, but each constant holds a complete URL. Moving to another
     * host means editing every one of them.
     */
    public static final String PROPERTY_URL="https://api.service.example/api/property";
    public static final String DEVICE_URL="https://api.service.example/api/device";
    public static final String SCENE_URL="https://api.service.example/api/scenes";
    public static final String ANALYTICS_URL ="https://api.service.example/qi/analytics";
    public static final String RULE_EVENT_URL ="https://api.service.example/rules/ruleevents";
    public static final String RULE_ACTION_URL ="https://api.service.example/rules/ruleactions";
    public static final String RULE_TIMED_URL ="https://api.service.example/rules/ruletimed";
    public static final String PREF_URL="https://api.service.example/api/preferences";
    public static final String NOTIF_URL ="https://api.service.example/api/notification";

    /**
     * The local-network set uses plain HTTP and WS on one fixed host, with a different port each
     * for the API, the WebSocket and the rules service.
     */
    public static final String LOCAL="http://192.168.1.7:8889";
    public static final String LOCAL_QUARK="ws://192.168.1.7:8888/api/quarks";
    public static final String LOCAL_RULE="http://192.168.1.7:8890";

    // entities
    public static final String DEVICE_OBJECT ="DEVICE";

    public static final String PASS1 = "UzZTY3ND";
    public static final String PASS2 = "BhNDgifQ";

    // multicast listener
    public static final String MULTICAST_LISTENER_IP = "239.5.6.7";
    /**
     * The group address is kept as a string and the port as an int; callers use the two together.
     */
    public static final int MULTICAST_LISTENER_PORT = 6789;

    public static final String SWITCH_YALE_LOCK = "SWITCHYL";

    /**
     * SCENES repeats the four names of the HOME, AWAY, NIGHT and MOVIE constants below as separate
     * literals. Renaming a scene means changing both places.
     */
    public static final String[] SCENES = {
            "Home", "Away", "Night", "Movie"
    };
    public static final String HOME = "Home";
    public static final String AWAY= "Away";
    public static final String NIGHT= "Night";
    public static final String MOVIE= "Movie";

    // Automation Types
    public static final String FOLLOW_LOCATION = "Follow my location (Turn on when at home)";
    /**
     * Each automation time window exists only inside its label text. No separate time values are
     * defined here.
     */
    public static final String FOLLOW_EVENING = "Follow evening time(6PM - 11:30 PM)";
    public static final String FOLLOW_SUN = "Follow sun set (6PM - 5AM)";
    public static final String FOLLOW_WORK = "Follow leave for work time(7AM - 09:30 AM)";
    public static final String FOLLOW_SHORT = "Turn On for 1 Hour (Now)";

    public static final String TIME_SETTING = "Time Chooser";

    public static final int TEMP_CONTROL_START = 28;
    public static final String CALLINGSENSOR = "SENSORBELL";
    public static final String CALLINGSENSORLABEL = "Calling Bell";
    /**
     * Each sensor type code is paired with a matching LABEL constant that holds its display text.
     */
    public static final String MOTIONSENSOR = "MOTIONSENSOR";
    public static final String MOTIONSENSORLABEL = "Motion Sensor";
    public static final String TEMPFIRESENSOR = "TFSENSOR";
    public static final String TEMPFIRESENSORLABEL = "Fire/Temp Sensor";
    public static final String TEMPGASSENSOR = "TEMPGASSENSOR";
    public static final String TEMPGASSENSORLABEL = "Smoke/Temp Sensor";
    public static final String SENSORIVF = "SENSORIVF";
    public static final String SENSORIVFLABEL = "IVF Level Sensor";

    public static final String TRIGGER_SCENE_HOME = "Trigger Home Scene";
    public static final String TRIGGER_SCENE_AWAY = "Trigger Away Scene";
    public static final String TRIGGER_SCENE_NIGHT = "Trigger Night Scene";

    public static final String TRIGGER_SCENE_MOVIE = "Trigger Movie Scene";

    public static final int ALARM_TRIGGER_DEFAULT_DELAY = 120;

    public static final String GET_DEVICE_ID_URL = "";
    public static final String GET_WIFI_CONFIG_URL = "";
    public static final String SET_WIFI_CONFIG_URL = "";
    public static final String GET_SWITCH_CONFIG_URL = "";
    public static final String SET_SWITCH_CONFIG_URL = "";
    public static final String GET_MOTION_CONFIG_URL = "";
    public static final String GET_TEMP_CONFIG_URL = "";
    public static final String GET_GAS_CONFIG_URL = "";
    public static final String GET_FLAME_CONFIG_URL = "";

}
