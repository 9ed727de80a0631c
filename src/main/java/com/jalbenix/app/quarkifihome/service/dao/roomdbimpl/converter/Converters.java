/*
 * Room type converters that turn column strings and longs into model types and back. Dates are
 * stored as epoch milliseconds. Device and OperationState lists, JSONArray and JSONObject are
 * stored as JSON text. Every converter maps a null or unparseable input to an empty value rather
 * than throwing, so a bad column reads back as an empty list or empty JSON. The exception is the
 * Date pair, which passes null straight through.
 */
package com.jalbenix.app.quarkifihome.service.dao.roomdbimpl.converter;

import android.util.Log;

import androidx.room.TypeConverter;

import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.OperationState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Converters {
    /**
     * Stores a Date as milliseconds since the epoch. A null Date stays a null column.
     */
    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    /**
     * Rebuilds devices from stored JSON text. Null input, or text that is not a JSON array, gives
     * an empty list, because the failed parse leaves the empty array in place. Each element is
     * parsed on its own, so one element that throws JSONException is dropped and the rest are
     * still returned.
     */
    @TypeConverter
    public static List<Device> StringToDeviceList(String input) {
        Device dev = null;
        List<Device> list = new ArrayList<>();
        if(input == null) return list;
        JSONArray jsonArray = new JSONArray();

        try {
            jsonArray = new JSONArray(input);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // replace by de-serialisation
        for(int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject device = null;

                device = (JSONObject) jsonArray.get(i);
                dev = new Device();
                // isNull is true both for a missing key and for JSON null, so absent fields keep
                // whatever Device's constructor set.
                if(!device.isNull("synchState")) dev.setSynchState(device.getInt("synchState"));
                if(!device.isNull("excludeScene")) dev.setExcludeScene(device.getBoolean("excludeScene"));
                if(!device.isNull("deviceType"))dev.setDeviceType(device.getString("deviceType"));
                if(!device.isNull("deviceId"))dev.setDeviceId(device.getString("deviceId"));
                if(!device.isNull("name"))dev.setName(device.getString("name"));
                if(!device.isNull("deviceLocation"))dev.setDeviceLocation(device.getString("deviceLocation"));
                if(!device.isNull("propertyId"))dev.setPropertyId(device.getString("propertyId"));
                if(!device.isNull("make"))dev.setMake(device.getString("make"));
                if(!device.isNull("ownerId"))dev.setOwnerId(device.getString("ownerId"));
                if(!device.isNull("deviceChangeCounter"))dev.setDeviceChangeCounter(device.getLong("deviceChangeCounter"));
                if(!device.isNull("version"))dev.setVersion(device.getString("version"));
                if(!device.isNull("deviceState"))dev.setDeviceState(device.getString("deviceState"));
                // Only the nested "extra" object of deviceInfo is kept, as a string. Example:
                // {"deviceInfo":{"extra":{"a":1}}} sets deviceInfo to {"a":1}. If deviceInfo has
                // no "extra", getJSONObject throws and that whole device is left out of the list.
                if(!device.isNull("deviceInfo")) dev.setDeviceInfo(device.getJSONObject("deviceInfo")
                        .getJSONObject("extra").toString());

                list.add(dev);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    @TypeConverter
    public static String DeviceListToString(List<Device> list) {
        JSONArray jsonArray = new JSONArray();
        if(list == null) return jsonArray.toString();
        // replace by serialisation
        try{
            for(Device device : list) {
                JSONObject jsonObject = device.getConvertorJSON();
                jsonArray.put(jsonObject);
            }
        }
        catch (JSONException ex) {
            Log.e("JSON error", ex.getMessage());
        }
        return jsonArray.toString();
    }

    @TypeConverter
    public static JSONArray StringToJSONArray(String input) {
        JSONArray jsonArray = new JSONArray();
        if(input == null) return jsonArray;

        try {
            jsonArray = new JSONArray(input);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    @TypeConverter
    public static String JSONArrayToString(JSONArray input) {
        // Null is written as "[]" so StringToJSONArray reads it back as an empty array.
        if(input == null) return "[]";
        return input.toString();
    }

    @TypeConverter
    public static JSONObject StringToJSONObject(String input) {
        JSONObject jsonObject = new JSONObject();
        if(input == null) return jsonObject;
        try {
            jsonObject = new JSONObject(input);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @TypeConverter
    public static String JSONObjectToString(JSONObject input) {
        // Null is written as "{}", which reads back as an empty object.
        if(input == null) return "{}";
        return input.toString();
    }

    @TypeConverter
    public static String OperationStateListToString(List<OperationState> list) {
        JSONArray jsonArray = new JSONArray();
        if(list == null) return jsonArray.toString();
        // replace by serialisation
        for(OperationState state : list) {
            JSONObject object = state.getJSON();
            jsonArray.put(object);
        }
        return jsonArray.toString();
    }

    @TypeConverter
    public static List<OperationState> StringToOperationStateList(String input) {
        JSONArray jsonArray = new JSONArray();
        List<OperationState> list = new ArrayList<>();

        if(input == null) return list;

        try {
            jsonArray = new JSONArray(input);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject object = (JSONObject) jsonArray.get(i);
                OperationState state = new OperationState();

                if(!object.isNull("startts")) state.setStartts(object.getLong("startts"));
                if(!object.isNull("endts")) state.setEndts(object.getLong("endts"));
                if(!object.isNull("deviceId")) state.setDeviceId(object.getString("deviceId"));
                if(!object.isNull("subDeviceId")) state.setSubDeviceId(object.getString("subDeviceId"));
                if(!object.isNull("connectionState")) state.setConnectionState(object.getBoolean("connectionState"));
                if(!object.isNull("oldState")) state.setOldState(object.getString("oldState"));
                if(!object.isNull("newState")) state.setNewState(object.getString("newState"));
                if(!object.isNull("lastModifiedBy")) state.setLastModifiedBy(object.getString("lastModifiedBy"));

                list.add(state);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
