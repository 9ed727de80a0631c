/*
 * Holds one process-wide in-memory cache, reached through getInstance, of devices, scene device
 * lists, scene infos, timed rules and event rules, each kept in its own ConcurrentHashMap keyed by
 * string. Callers put and read entries directly, and the class does no loading or saving of its
 * own. getAllDevices and getAllSceneInfo copy map values into fresh lists, but the rule maps are
 * handed out live. The three-argument event rule lookup depends on keys that begin with the
 * property id followed by "#$#".
 */
package com.jalbenix.app.quarkifihome.service.dao.cache;

import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.EventRule;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.jalbenix.app.quarkifihome.service.model.TimedRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceCache {

    /**
     * Created eagerly when the class loads; because the constructor is private, this stays the
     * only instance.
     */
    private static final DeviceCache instance = new DeviceCache();
    private ConcurrentHashMap<String, Device> devices = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, List<Device>> sceneDevices = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Scene> sceneInfos = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, TimedRule> timeRules = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, EventRule> eventRules = new ConcurrentHashMap<>();
    /**
     * Public and volatile, so a write from one thread is seen by the others; nothing in this class
     * reads or updates these two fields.
     */
    public volatile int occupants = 0;
    public volatile long occuStamp = System.currentTimeMillis();

    private DeviceCache() {

    }

    public static DeviceCache getInstance() {

        return instance;
    }

    public Device getDevice(String deviceId) {
        return devices.get(deviceId);
    }

    public Device removeDevice(String deviceId) {
        return devices.remove(deviceId);
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null id or a null device throws
     * NullPointerException.
     */
    public void putDevice(String deviceId, Device device) {
        devices.put(deviceId, device);
    }

    /**
     * Returns the stored list itself, or null when the key is absent, so changing the list changes
     * the cached entry.
     */
    public List<Device> getSceneDevices(String key) {
        return sceneDevices.get(key);
    }

    public Scene getSceneInfo(String key) {
        return sceneInfos.get(key);
    }

    public void removeSceneInfo(String key){
        sceneInfos.remove(key);
    }

    public void removeSceneDevices(String key){
        sceneDevices.remove(key);
    }

    public void setSceneDevices(String key, List<Device> list) {
        sceneDevices.put(key, list);
    }

    public void setSceneInfo(String key, Scene scene) {
        sceneInfos.put(key, scene);
    }

    /**
     * Builds a snapshot copy; the enumeration is weakly consistent, so a device added or removed
     * during the walk may or may not appear.
     */
    public List<Device> getAllDevices() {
        List<Device> devicesList = new ArrayList<>();
        Enumeration<Device> deviceEnum = devices.elements();
        while (deviceEnum.hasMoreElements()) {
            devicesList.add(deviceEnum.nextElement());
        }
        return devicesList;
    }

    public List<Scene> getAllSceneInfo() {
        List<Scene> sceneList = new ArrayList<>();
        Enumeration<Scene> sceneEnum = sceneInfos.elements();
        while (sceneEnum.hasMoreElements()) {
            sceneList.add(sceneEnum.nextElement());
        }
        return sceneList;
    }

    /**
     * Hands out the live map rather than a copy, so callers can add or remove timed rules
     * directly.
     */
    public ConcurrentHashMap<String, TimedRule> getTimeRuleMap() {
        return timeRules;
    }

    public ConcurrentHashMap<String, EventRule> getEventRuleMap() {
        return eventRules;
    }


    /**
     * Cached rules of the property, as a new list the caller may change.
     */
    public List<EventRule> getEventRules(String propertyId) {
        List<EventRule> found = new ArrayList<>();
        for (EventRule rule : eventRules.values()) {
            // A null propertyId matches nothing and gives an empty list, and rules whose own
            // property id is null are skipped.
            if (propertyId != null && propertyId.equals(rule.getPropertyId())) {
                found.add(rule);
            }
        }
        return found;
    }

    /**
     * Cached rules of the property whose condition (the text before " TRIGGER ") names both the
     * sub-device id and the trigger word, e.g. "WHEN SWITCH-ON d1.k1 TRIGGER ..." for "d1.k1" and
     * "SWITCH-ON".
     */
    public List<EventRule> getEventRules(String propertyId, String subject, String trigger) {
        List<EventRule> found = new ArrayList<>();
        for (Map.Entry<String, EventRule> entry : eventRules.entrySet()) {
            // Keeps only keys that start with the id plus "#$#", for example "p1#$#r7" for "p1"; a
            // null propertyId is concatenated as the text "null".
            if (entry.getKey().indexOf(propertyId + "#$#") != 0) continue;
            // Matches whole words split on single spaces, so "d1.k1" does not match "d1.k10"; a
            // rule without " TRIGGER " is searched in full.
            List<String> words = Arrays.asList(entry.getValue().getRule().split(" TRIGGER ")[0].split(" "));
            if (words.contains(subject) && words.contains(trigger)) {
                found.add(entry.getValue());
            }
        }
        return found;
    }

    public void putTimeRule(String ruleId, TimedRule timedRule) {
        timeRules.put(ruleId, timedRule);
    }

    /**
     * The key must use the propertyId#$#... form for the three-argument getEventRules to find this
     * rule, while the one-argument version reads the rule's own property id instead.
     */
    public void putEventRule(String eventId, EventRule eventRule) {
        eventRules.put(eventId, eventRule);
    }
}
