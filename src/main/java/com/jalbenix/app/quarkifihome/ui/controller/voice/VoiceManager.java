/*
 * Turns word lists into targets for the device gateway by keeping three lowercase indexes of the
 * gateway's non-sensor devices (by name, by location and by each string value in a device's info
 * JSON) and matching words against them and against the gateway's scene names. initialize must run
 * first: it creates the indexes and parsers, registers a store listener and builds the indexes,
 * which the listener then rebuilds on device events. getVoiceConstruct asks each language parser
 * in turn. processEnglish and processVernacular fill a VoiceConstruct with a scene, or with a
 * device and switch key, when a lookup matches exactly one device.
 */
package com.jalbenix.app.quarkifihome.ui.controller.voice;

import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.ui.controller.voice.impl.BengaliVoice;
import com.jalbenix.app.quarkifihome.ui.controller.voice.impl.EnglishVoice;
import com.jalbenix.app.quarkifihome.ui.controller.voice.impl.HindiVoice;
import com.jalbenix.app.quarkifihome.ui.controller.voice.impl.KannadaVoice;
import com.jalbenix.app.quarkifihome.ui.controller.voice.impl.MalayalamVoice;
import com.jalbenix.app.quarkifihome.ui.controller.voice.impl.MarathiVoice;
import com.jalbenix.app.quarkifihome.ui.controller.voice.impl.TamilVoice;
import com.jalbenix.app.quarkifihome.ui.controller.voice.impl.TeluguVoice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceManager {

    /**
     * Parsers in the order getVoiceConstruct tries them; initialize fills it with English first.
     */
    private List<LanguageConstructs> languageParsers;
    /**
     * Lowercase device name to the devices with that name; null until initialize, then refilled by
     * rebuildIndex.
     */
    private Map<String, List<Device>> devicesByName;
    /**
     * Lowercase value from a device's info JSON to each device holding it; a device with two keys
     * of the same value is listed twice.
     */
    private Map<String, List<Device>> devicesBySwitchValue;
    /**
     * Lowercase device location to the devices in it; getLocationName starts from this map.
     */
    private Map<String, List<Device>> devicesByLocation;

    private LanguageConstructs englishVoice;
    private LanguageConstructs marathiVoice;
    private LanguageConstructs hindiVoice;
    private LanguageConstructs kannadaVoice;
    private LanguageConstructs bengaliVoice;
    private LanguageConstructs malayalamVoice;
    private LanguageConstructs teluguVoice;
    private LanguageConstructs tamilVoice;

    /**
     * Created eagerly with every field null; getInstance always returns this one object.
     */
    private static final VoiceManager instance = new VoiceManager();

    private DeviceGateway deviceGateway;
    /**
     * Kept so a later initialize can remove it before registering a new one.
     */
    private DeviceStoreListener storeListener;


    /*
      Listener for any changes in the device gateway store
     */
    private class StoreChangeListener implements DeviceStoreListener {

        /**
         * Every device event except fireDeviceReady rebuilds all three indexes from storage, so a
         * single change costs a scan of every device.
         */
        @Override
        public void deviceAdded(Device device) {
            rebuildIndex();
        }

        @Override
        public void deviceConnected(Device device) {
            rebuildIndex();
        }

        @Override
        public void deviceDeleted(Device device) {
            rebuildIndex();
        }

        @Override
        public void deviceDetailsChanged(Device device) {
            rebuildIndex();
        }

        @Override
        public void deviceDisconnected(Device device) {
            rebuildIndex();
        }

        @Override
        public void deviceStateChanged(Device device, String switchId, String switchValue) {
            rebuildIndex();
        }

        /**
         * Readiness alone does not rebuild the indexes.
         */
        @Override
        public void fireDeviceReady(Device device) {
        }
    }

    /**
     * Private so getInstance is the only way in; the indexes and parsers stay null until
     * initialize.
     */
    private VoiceManager() {
    }

    public static VoiceManager getInstance() {
        return instance;
    }

    /**
     * Lowercases the name to match the index keys; returns null, not an empty list, when no device
     * has that name, and a null name throws.
     */
    public List<Device> getDeviceName(String name) {
        name = name.toLowerCase();
        return devicesByName.get(name);
    }

    /**
     * Keeps devices whose location equals name, ignoring case, and whose info JSON has any value
     * equal to location, ignoring case; for example, name "Kitchen" and location "light" keep a
     * kitchen device with info {"s1":"Light"}.
     */
    public List<Device> getLocationName(String name, String location) {
        name = name.toLowerCase();
        location = location.toLowerCase();
        List<Device> listOfDevices = new ArrayList<>();
        List<Device> devices = devicesByLocation.get(name);
        if (devices != null) {
            for (Device device : devices) {
                try {
                    // A device whose info cannot be read stops being checked at the failure
                    // without affecting the others; a device is added once for each value that
                    // matches, so it can appear more than once.
                    JSONObject jsonObject = new JSONObject(device.getDeviceInfo());
                    Iterator iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        if (jsonObject.getString((String) iterator.next()).equalsIgnoreCase(location)) {
                            listOfDevices.add(device);
                        }
                    }
                } catch (JSONException jsonException) {
                }
            }
        }
        // Always a list, possibly empty, never null.
        return listOfDevices;
    }

    /**
     * Scans every stored scene name and returns the stored spelling of the first one equal to name
     * ignoring case, or an empty string when none matches, which callers test with isEmpty; a null
     * name matches nothing.
     */
    public String getSceneName(String name) {
        for (String currentName : deviceGateway.getSceneInfoStorage().getAllScenesInfo()) {
            if (currentName.equalsIgnoreCase(name)) {
                return currentName;
            }
        }
        return "";
    }

    /**
     * Lowercased lookup in the switch-value index; null when no device holds that value.
     */
    public List<Device> getSwitchName(String name) {
        name = name.toLowerCase();
        return devicesBySwitchValue.get(name);
    }

    /*
      Get the first successful voice construct from the language parsers
     */
    public VoiceConstruct getVoiceConstruct(String speechText) {

        // Each parser gets the same text in list order, so when two languages can both parse it,
        // the one added earlier in initialize wins.
        for (LanguageConstructs constructs : languageParsers) {
            VoiceConstruct construct = constructs.process(speechText);
            if (construct.isSuccess()) {
                return construct;
            }
        }
        // Null, not an unsuccessful construct, when no parser succeeds, so callers must check for
        // it.
        return null;
    }

    /*
      Initialize the device indexes and language parsers for the device gateway
     */
    public void initialize(DeviceGateway store) {
        // Everything is replaced rather than merged: calling again discards the old indexes and
        // parser instances.
        deviceGateway = store;
        devicesByName = new ConcurrentHashMap<>();
        devicesBySwitchValue = new ConcurrentHashMap<>();
        devicesByLocation = new ConcurrentHashMap<>();
        languageParsers = new ArrayList<>();
        // The listener of an earlier initialize is dropped, so each store event rebuilds once.
        if (storeListener != null) {
            store.removeListener(storeListener);
        }
        storeListener = new StoreChangeListener();

        hindiVoice = new HindiVoice();
        englishVoice = new EnglishVoice();
        marathiVoice = new MarathiVoice();
        kannadaVoice = new KannadaVoice();
        bengaliVoice = new BengaliVoice();
        malayalamVoice = new MalayalamVoice();
        teluguVoice = new TeluguVoice();
        tamilVoice = new TamilVoice();
        // The order of these adds is the order getVoiceConstruct tries the parsers: English,
        // Hindi, Marathi, Kannada, Bengali, Malayalam, Telugu, Tamil.
        languageParsers.add(englishVoice);
        languageParsers.add(hindiVoice);
        languageParsers.add(marathiVoice);
        languageParsers.add(kannadaVoice);
        languageParsers.add(bengaliVoice);
        languageParsers.add(malayalamVoice);
        languageParsers.add(teluguVoice);
        languageParsers.add(tamilVoice);


        // Register first, then build once from current storage so lookups work before any event
        // arrives.
        store.addListener(storeListener);
        rebuildIndex();
    }


    /**
     * Matches a word list whose target starts at word 1 when value is null and at word 2
     * otherwise, trying a scene, a switch value, a device name plus switch value, and a location
     * plus switch value, each of one or two words. The first pattern whose lookup yields exactly
     * one device and a JSON key holding the spoken value sets the switch flag, device id, switch
     * key and success, then returns. Results are read from voiceConstruct. The list needs at least
     * two words when value is null and three otherwise, or get throws.
     */
    public void processEnglish(VoiceConstruct voiceConstruct, List<String> listOfWords) {
        String sceneName = null;
        // For example, [w0, "party"] with a null value looks up scene "party"; [w0, w1, "party",
        // "mode"] with a value tries "party" and then "party mode".
        if (voiceConstruct.getValue() == null) {
            sceneName = getSceneName(listOfWords.get(1));
        } else {
            sceneName = getSceneName(listOfWords.get(2));
        }
        if (!sceneName.isEmpty()) {
            voiceConstruct.setScene(true);
            voiceConstruct.setSceneId(sceneName);
            voiceConstruct.setSuccess(true);
            return;
        } else if (listOfWords.size() >= 3) {
            if (voiceConstruct.getValue() == null) {
                sceneName = getSceneName(listOfWords.get(1) + " " + listOfWords.get(2));
            } else if (listOfWords.size() >= 4) {
                sceneName = getSceneName(listOfWords.get(2) + " " + listOfWords.get(3));
            }
            if (!sceneName.isEmpty()) {
                voiceConstruct.setScene(true);
                voiceConstruct.setSceneId(sceneName);
                voiceConstruct.setSuccess(true);
                return;
            }
        }

        // Without a value no device pattern is tried, so success stays false unless a scene
        // matched.
        if (voiceConstruct.getValue() == null) {
            return;
        }

        // Switch-value pattern: word 2 as a value held by exactly one device; an absent or
        // ambiguous value falls through to later patterns.
        if (listOfWords.size() >= 3) {
            List<Device> devices = getSwitchName(listOfWords.get(2));
            if (devices != null && devices.size() == 1) {
                voiceConstruct.setSwitch(true);
                // The switch flag and device id are set before the key is found; if no key matches
                // they stay on the construct while later patterns run, so only success marks a
                // complete match.
                voiceConstruct.setDeviceId(devices.get(0).getDeviceId());
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(devices.get(0).getDeviceInfo());
                    Iterator iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        // The first key, in iteration order, whose value equals the spoken word
                        // ignoring case becomes switchId.
                        if (jsonObject.getString(key).equalsIgnoreCase(listOfWords.get(2))) {
                            voiceConstruct.setSwitchId(key);
                            voiceConstruct.setSuccess(true);
                            return;
                        }
                    }
                } catch (JSONException jsonException) {
                }

            }
            else if (listOfWords.size() >= 4) {
                // Two-word switch values are tried only when the one-word lookup found no device
                // or more than one.
                String switchName = listOfWords.get(2) + " " + listOfWords.get(3);
                devices = getSwitchName(switchName);
                if (devices != null && devices.size() == 1) {
                    voiceConstruct.setSwitch(true);
                    voiceConstruct.setDeviceId(devices.get(0).getDeviceId());
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(devices.get(0).getDeviceInfo());
                        Iterator iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            if (jsonObject.getString(key).equalsIgnoreCase(switchName)) {
                                voiceConstruct.setSwitchId(key);
                                voiceConstruct.setSuccess(true);
                                return;
                            }
                        }
                    } catch (JSONException jsonException) {
                    }

                }
            }

            // Device-name pattern: word 2 as a name that exactly one device has, then word 3, or
            // words 3 and 4, as one of its switch values; it needs four or more words.
            devices = getDeviceName(listOfWords.get(2));
            if (devices != null && devices.size() == 1 && listOfWords.size() >= 4) {
                voiceConstruct.setSwitch(true);
                voiceConstruct.setDeviceId(devices.get(0).getDeviceId());
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(devices.get(0).getDeviceInfo());
                    Iterator iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        String value = jsonObject.getString(key);
                        if (value.equalsIgnoreCase(listOfWords.get(3))) {
                            voiceConstruct.setSwitchId(key);
                            voiceConstruct.setSuccess(true);
                            return;
                        }
                        else if (listOfWords.size() >= 5) {
                            // Each key is tested against the one-word and then the two-word value
                            // before the next key, so the first key matching either form wins.
                            if (value.equalsIgnoreCase(listOfWords.get(3) + " " + listOfWords.get(4))) {
                                voiceConstruct.setSwitchId(key);
                                voiceConstruct.setSuccess(true);
                                return;
                            }
                        }
                    }
                } catch (JSONException jsonException) {
                }
            }

            // Location pattern, splitting location and value as 1+1 words, then 2+1 or, if that is
            // not unique, 1+2; for [w0, w1, "living", "room", "lamp"] the 1+1 try is location
            // "living" with value "room", and the 2+1 try is "living room" with "lamp".
            if (listOfWords.size() >= 4) {
                String location = listOfWords.get(2);
                String value = listOfWords.get(3);

                devices = getLocationName(location.trim(), value);
                // Only a result of exactly one device is accepted; none or several moves on to the
                // next split.
                if (devices != null && devices.size() == 1) {
                    voiceConstruct.setSwitch(true);
                    voiceConstruct.setDeviceId(devices.get(0).getDeviceId());
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(devices.get(0).getDeviceInfo());
                        Iterator iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            if (jsonObject.getString(key).equalsIgnoreCase(value)) {
                                voiceConstruct.setSwitchId(key);
                                voiceConstruct.setSuccess(true);
                                return;
                            }
                        }
                    } catch (JSONException jsonException) {
                    }
                }
                else if (listOfWords.size() >= 5) {
                    // 2+1 split: location from words 2 and 3, value from word 4.
                    location = listOfWords.get(2) + " " + listOfWords.get(3);
                    value = listOfWords.get(4);
                    devices = getLocationName(location.trim(), value);
                    if (devices != null && devices.size() == 1) {
                        voiceConstruct.setSwitch(true);
                        voiceConstruct.setDeviceId(devices.get(0).getDeviceId());
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(devices.get(0).getDeviceInfo());
                            Iterator iterator = jsonObject.keys();
                            while (iterator.hasNext()) {
                                String key = (String) iterator.next();
                                if (jsonObject.getString(key).equalsIgnoreCase(value)) {
                                    voiceConstruct.setSwitchId(key);
                                    voiceConstruct.setSuccess(true);
                                    return;
                                }
                            }
                        } catch (JSONException jsonException) {
                        }
                    }
                    else {
                        // 1+2 split, tried only when the 2+1 lookup was not unique.
                        location = listOfWords.get(2);
                        value = listOfWords.get(3) + " " + listOfWords.get(4);
                        devices = getLocationName(location.trim(), value);
                        if (devices != null && devices.size() == 1) {
                            voiceConstruct.setSwitch(true);
                            voiceConstruct.setDeviceId(devices.get(0).getDeviceId());
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(devices.get(0).getDeviceInfo());
                                Iterator iterator = jsonObject.keys();
                                while (iterator.hasNext()) {
                                    String key = (String) iterator.next();
                                    if (jsonObject.getString(key).equalsIgnoreCase(value)) {
                                        voiceConstruct.setSwitchId(key);
                                        voiceConstruct.setSuccess(true);
                                        return;
                                    }
                                }
                            } catch (JSONException jsonException) {
                            }
                        }
                    }
                }

                // Reached only when no earlier split returned: location from words 2 and 3, value
                // from words 4 and 5.
                if (listOfWords.size() >= 6) {
                    location = listOfWords.get(2) + " " + listOfWords.get(3);
                    value = listOfWords.get(4) + " " + listOfWords.get(5);

                    devices = getLocationName(location.trim(), value);
                    if (devices != null && devices.size() == 1) {
                        voiceConstruct.setSwitch(true);
                        voiceConstruct.setDeviceId(devices.get(0).getDeviceId());
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(devices.get(0).getDeviceInfo());
                            Iterator iterator = jsonObject.keys();
                            while (iterator.hasNext()) {
                                String key = (String) iterator.next();
                                if (jsonObject.getString(key).equalsIgnoreCase(value)) {
                                    voiceConstruct.setSwitchId(key);
                                    voiceConstruct.setSuccess(true);
                                    return;
                                }
                            }
                        } catch (JSONException jsonException) {
                        }
                    }
                }

            }
        }
    }


    /**
     * Uses the same lookups as processEnglish, but the target starts at word 0 and success is
     * never set. A match records the scene or switch flag, the ids and lastIndex, the index of the
     * last word used; for example, a scene at word 0 alone gives 0. The order is a one-word scene,
     * then a two-word scene, then, only with three or more words, the switch-value, device-name
     * and location patterns. The list must not be empty.
     */
    public void processVernacular(VoiceConstruct voiceConstruct, List<String> listOfWords) {
        String sceneName = getSceneName(listOfWords.get(0));
        if (!sceneName.isEmpty()) {
            voiceConstruct.setScene(true);
            voiceConstruct.setSceneId(sceneName);
            voiceConstruct.setLastIndex(0);
        } else if (listOfWords.size() >= 3) {
            // Two-word scenes need three or more words, so at least one word follows the name.
            sceneName = getSceneName(listOfWords.get(0) + " " + listOfWords.get(1));
            if (!sceneName.isEmpty()) {
                voiceConstruct.setScene(true);
                voiceConstruct.setSceneId(sceneName);
                voiceConstruct.setLastIndex(1);
            } else {

                // With fewer than three words, only the one-word scene can match.
                if (listOfWords.size() >= 3) {
                    List<Device> devices = getSwitchName(listOfWords.get(0));
                    // Unlike processEnglish, the two-word switch lookup below still runs when this
                    // one-word lookup found one device but no key matched.
                    if (devices != null && devices.size() == 1) {
                        voiceConstruct.setDeviceId(devices.get(0).getDeviceId());
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(devices.get(0).getDeviceInfo());
                            Iterator iterator = jsonObject.keys();
                            while (iterator.hasNext()) {
                                String key = (String) iterator.next();
                                if (jsonObject.getString(key).equalsIgnoreCase(listOfWords.get(0))) {
                                    voiceConstruct.setSwitchId(key);
                                    voiceConstruct.setLastIndex(0);
                                    voiceConstruct.setSwitch(true);
                                    return;
                                }
                            }
                        } catch (JSONException jsonException) {
                        }

                    }
                    // The remaining patterns need four or more words.
                    if (listOfWords.size() >= 4) {
                        String switchName = listOfWords.get(0) + " " + listOfWords.get(1);
                        devices = getSwitchName(switchName);
                        if (devices != null && devices.size() == 1) {
                            voiceConstruct.setDeviceId(devices.get(0).getDeviceId());
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(devices.get(0).getDeviceInfo());
                                Iterator iterator = jsonObject.keys();
                                while (iterator.hasNext()) {
                                    String key = (String) iterator.next();
                                    if (jsonObject.getString(key).equalsIgnoreCase(switchName)) {
                                        voiceConstruct.setSwitchId(key);
                                        voiceConstruct.setLastIndex(1);
                                        voiceConstruct.setSwitch(true);
                                        return;
                                    }
                                }
                            } catch (JSONException jsonException) {
                            }

                        }

                        // Device name at word 0, with the switch value at word 1 (lastIndex 1) or
                        // at words 1 and 2 (lastIndex 2, needs five words).
                        devices = getDeviceName(listOfWords.get(0));
                        if (devices != null && devices.size() == 1) {
                            voiceConstruct.setDeviceId(devices.get(0).getDeviceId());
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(devices.get(0).getDeviceInfo());
                                Iterator iterator = jsonObject.keys();
                                while (iterator.hasNext()) {
                                    String key = (String) iterator.next();
                                    String value = jsonObject.getString(key);
                                    if (value.equalsIgnoreCase(listOfWords.get(1))) {
                                        voiceConstruct.setSwitchId(key);
                                        voiceConstruct.setLastIndex(1);
                                        voiceConstruct.setSwitch(true);
                                        return;
                                    }
                                    else if (listOfWords.size() >= 5) {
                                        if (value.equalsIgnoreCase(listOfWords.get(1) + " " + listOfWords.get(2))) {
                                            voiceConstruct.setSwitchId(key);
                                            voiceConstruct.setLastIndex(2);
                                            voiceConstruct.setSwitch(true);
                                            return;
                                        }
                                    }
                                }
                            } catch (JSONException jsonException) {
                            }
                        }

                        // Location at word 0 and value at word 1; with five or more words, each
                        // key is also checked against words 1 and 2 as one value.
                        String location = listOfWords.get(0);
                        String value = listOfWords.get(1);

                        devices = getLocationName(location.trim(), value);
                        if (devices != null && devices.size() == 1) {
                            voiceConstruct.setDeviceId(devices.get(0).getDeviceId());
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(devices.get(0).getDeviceInfo());
                                Iterator iterator = jsonObject.keys();
                                while (iterator.hasNext()) {
                                    String key = (String) iterator.next();
                                    String switchValue = jsonObject.getString(key);
                                    if (switchValue.equalsIgnoreCase(value)) {
                                        voiceConstruct.setSwitchId(key);
                                        voiceConstruct.setLastIndex(1);
                                        voiceConstruct.setSwitch(true);
                                        return;
                                    }
                                    else if (listOfWords.size() >= 5) {
                                        String twoWordValue = listOfWords.get(1) + " " + listOfWords.get(2);
                                        if (switchValue.equalsIgnoreCase(twoWordValue)) {
                                            voiceConstruct.setSwitchId(key);
                                            voiceConstruct.setLastIndex(2);
                                            voiceConstruct.setSwitch(true);
                                            return;
                                        }
                                    }
                                }
                            } catch (JSONException jsonException) {
                            }
                        }
                        else if (listOfWords.size() >= 5) {
                            // Reached only when the first location lookup was not unique and there
                            // are five or more words: location from words 0 and 1, value from word
                            // 2.
                            location = listOfWords.get(0) + " " + listOfWords.get(1);
                            value = listOfWords.get(2);
                            devices = getLocationName(location.trim(), value);
                            if (devices != null && devices.size() == 1) {
                                voiceConstruct.setDeviceId(devices.get(0).getDeviceId());
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(devices.get(0).getDeviceInfo());
                                    Iterator iterator = jsonObject.keys();
                                    while (iterator.hasNext()) {
                                        String key = (String) iterator.next();
                                        if (jsonObject.getString(key).equalsIgnoreCase(value)) {
                                            voiceConstruct.setSwitchId(key);
                                            voiceConstruct.setLastIndex(2);
                                            voiceConstruct.setSwitch(true);
                                            return;
                                        }
                                    }
                                } catch (JSONException jsonException) {
                                }
                            }
                            else {
                                // Location at word 0 with value from words 1 and 2, tried when the
                                // two-word location was not unique.
                                location = listOfWords.get(0);
                                value = listOfWords.get(1) + " " + listOfWords.get(2);
                                devices = getLocationName(location.trim(), value);
                                if (devices != null && devices.size() == 1) {
                                    voiceConstruct.setDeviceId(devices.get(0).getDeviceId());
                                    JSONObject jsonObject = null;
                                    try {
                                        jsonObject = new JSONObject(devices.get(0).getDeviceInfo());
                                        Iterator iterator = jsonObject.keys();
                                        while (iterator.hasNext()) {
                                            String key = (String) iterator.next();
                                            if (jsonObject.getString(key).equalsIgnoreCase(value)) {
                                                voiceConstruct.setSwitchId(key);
                                                voiceConstruct.setLastIndex(2);
                                                voiceConstruct.setSwitch(true);
                                                return;
                                            }
                                        }
                                    } catch (JSONException jsonException) {
                                    }
                                }
                            }

                            // Unlike processEnglish, this 2+2 split sits inside the five-word
                            // branch, so it is skipped when the first location lookup found
                            // exactly one device; for ["living", "room", "ceiling", "fan", w4, w5]
                            // a match gives lastIndex 3.
                            if (listOfWords.size() >= 6) {
                                location = listOfWords.get(0) + " " + listOfWords.get(1);
                                value = listOfWords.get(2) + " " + listOfWords.get(3);

                                devices = getLocationName(location.trim(), value);
                                if (devices != null && devices.size() == 1) {
                                    voiceConstruct.setDeviceId(devices.get(0).getDeviceId());
                                    JSONObject jsonObject = null;
                                    try {
                                        jsonObject = new JSONObject(devices.get(0).getDeviceInfo());
                                        Iterator iterator = jsonObject.keys();
                                        while (iterator.hasNext()) {
                                            String key = (String) iterator.next();
                                            if (jsonObject.getString(key).equalsIgnoreCase(value)) {
                                                voiceConstruct.setSwitchId(key);
                                                voiceConstruct.setLastIndex(3);
                                                voiceConstruct.setSwitch(true);
                                                return;
                                            }
                                        }
                                    } catch (JSONException jsonException) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the three indexes from the gateway's device storage; the maps are cleared and
     * refilled in place, so the same map objects persist across rebuilds.
     */
    private void rebuildIndex() {
        List<Device> devices = deviceGateway.getDeviceStorage().getDevices();
        devicesByLocation.clear();
        devicesByName.clear();
        devicesBySwitchValue.clear();

        for (Device device : devices) {
            // Devices whose type contains "SENSOR", compared case-sensitively, are left out of
            // every index, so no voice lookup can target them.
            if (device.getDeviceType().contains("SENSOR")) {
                continue;
            }
            // Names that differ only in case share one list, which is why a lookup can return
            // several devices and the parsers require exactly one.
            if (devicesByName.containsKey(device.getName().toLowerCase())) {
                List<Device> listOfDevice = devicesByName.get(device.getName().toLowerCase());
                if (listOfDevice != null) {
                    listOfDevice.add(device);
                }
            } else {
                List<Device> listOfDevice = new ArrayList<>();
                listOfDevice.add(device);
                devicesByName.put(device.getName().toLowerCase(), listOfDevice);
            }

            // The location key is lowercased the same way getLocationName lowercases its name
            // argument.
            if (devicesByLocation.containsKey(device.getDeviceLocation().toLowerCase())) {
                List<Device> listOfDevice = devicesByLocation.get(device.getDeviceLocation().toLowerCase());
                listOfDevice.add(device);
            } else {
                List<Device> listOfDevice = new ArrayList<>();
                listOfDevice.add(device);
                devicesByLocation.put(device.getDeviceLocation().toLowerCase().toLowerCase(), listOfDevice);
            }

            // Name and location are indexed before the info JSON is parsed, so a device with
            // unreadable info is still found by name or location but under none, or only some, of
            // its values.
            try {
                JSONObject jsonObject = new JSONObject(device.getDeviceInfo());
                Iterator iterator = jsonObject.keys();

                while (iterator.hasNext()) {
                    // Each value is read as a string and lowercased; a value repeated under
                    // another key adds the device to the same list again.
                    String value = jsonObject.getString((String) iterator.next());
                    value = value.toLowerCase();
                    if (devicesBySwitchValue.containsKey(value)) {
                        List<Device> listOfDevice = devicesBySwitchValue.get(value);
                        listOfDevice.add(device);
                    } else {
                        List<Device> listOfDevice = new ArrayList<>();
                        listOfDevice.add(device);
                        devicesBySwitchValue.put(value, listOfDevice);
                    }
                }
            } catch (JSONException jsonException) {
            }
        }
    }
}
