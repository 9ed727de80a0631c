/*
 * Room entity, keyed by deviceId, that describes one home device. It holds the device's network
 * endpoints, its sync and connection flags, its ownership and placement, and its state and info as
 * JSON text. getDeviceState and getDeviceInfo replace a stored "{}" with default JSON chosen by
 * deviceType, while the getters ending in R return the stored text unchanged. getJSON builds its
 * output from the defaulted values, getConvertorJSON from the raw values plus the sync fields, and
 * getDetailsJSON from the identity and placement subset.
 */
package com.jalbenix.app.quarkifihome.service.model;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@Entity
public class Device implements Serializable {

    /**
     * Values for synchState; the field's initial -1 equals INIT.
     */
    public static final int INIT = -1;
    public static final int LOCAL = 0;
    public static final int CLOUD_SYNCH = 1;

    /**
     * Primary key, which Room requires to be non-null.
     */
    @NonNull
    @PrimaryKey
    private String deviceId;

    private String deviceType;
    private String hostName;
    private String defaultssid = null;
    private long lastAlive;
    private String getWifiUrl;
    private String setWifiUrl;
    private String getServiceUrl;
    private String setServiceUrl;

    /*
    *   This indicated whether device is syncheronized with cloud or not.
    * */
    private int synchState = -1;

    /*
    *  This is to exclude device from any scenes.
    *
    * */
    private boolean excludeScene = false;

    /**
     * Starts at 1 and is only changed through setDeviceChangeCounter; nothing in this class
     * increments it.
     */
    private long deviceChangeCounter = 1;


    private String name;
    private String version = "1.0";
    private String macId = "1.1.1.1.1.1";
    /**
     * The default make is "CLOUD"; a make of "SCENE" suppresses the default state in
     * getDeviceState.
     */
    private String make = "CLOUD";
    private String deviceLocation = "";
    private String propertyId = "myhome";
    private String ownerId = "homeuser";

    /**
     * Both fields hold JSON text, and the exact text "{}" is what the getters treat as empty; "{
     * }" with a space does not match and is returned as stored.
     */
    private String deviceState = "{}";
    private String deviceInfo = "{}";

    /*
    *  Connection state of the device.
    * */
    private boolean connectionState;

    /**
     * Uses the raw stored strings, so the location may be "" and the state or info may be "{}".
     * Unlike getJSON, it also includes synchState and excludeScene. deviceStateObj wraps the info,
     * not the state, under "extra". Invalid stored JSON throws JSONException.
     */
    public JSONObject getConvertorJSON() throws JSONException {
        JSONObject deviceJSON =  new JSONObject();
        deviceJSON.put("deviceType",this.getDeviceType());
        deviceJSON.put("deviceId",this.getDeviceId());
        deviceJSON.put("connectionState",this.isConnectionState());
        deviceJSON.put("deviceChangeCounter",this.getDeviceChangeCounter());
        deviceJSON.put("name",this.getName());
        deviceJSON.put("version",this.getVersion());
        deviceJSON.put("macId",this.getMacId());
        deviceJSON.put("make",this.getMake());
        deviceJSON.put("deviceLocation",this.getDeviceLocationR());
        deviceJSON.put("propertyId",this.getPropertyId());
        deviceJSON.put("synchState",this.getSynchState());
        deviceJSON.put("excludeScene",this.isExcludeScene());
        deviceJSON.put("ownerId",this.getOwnerId());
        JSONObject deviceStateObj = new JSONObject();
        deviceStateObj.put("extra",new JSONObject(this.getDeviceInfoR()));
        deviceJSON.put("deviceState",new JSONObject(this.getDeviceStateR()));
        deviceJSON.put("deviceInfo", deviceStateObj);
        return deviceJSON;
    }

    public String getDefaultssid() {
        return defaultssid;
    }

    /**
     * Covers identity, ownership and placement only, with no type, state, connection or counter.
     * The location falls back to "Hall" and the info is the defaulted form wrapped under "extra".
     */
    public JSONObject getDetailsJSON() throws JSONException {
        JSONObject deviceJSON =  new JSONObject();
        deviceJSON.put("deviceId",this.getDeviceId());
        deviceJSON.put("propertyId",this.getPropertyId());
        deviceJSON.put("ownerId",this.getOwnerId());
        deviceJSON.put("name",this.getName());
        deviceJSON.put("version",this.getVersion());
        deviceJSON.put("macId",this.getMacId());
        deviceJSON.put("make",this.getMake());
        deviceJSON.put("deviceLocation",this.getDeviceLocation());
        JSONObject deviceInfoObj = new JSONObject();
        deviceInfoObj.put("extra",new JSONObject(this.getDeviceInfo()));
        deviceJSON.put("deviceInfo",deviceInfoObj);
        return deviceJSON;
    }

    public long getDeviceChangeCounter() {
        return deviceChangeCounter;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * When the stored info is "{}", the case for deviceType picks a template, which is parsed and
     * re-serialized. For example, SWITCH2 gives {"switch_1":"Switch One","switch_2":"Switch Two"}
     * with double quotes. IRBLAST, IRBLAST2 and unknown types stay "{}". deviceType must be
     * non-null in this case, since switching on a null String throws NullPointerException.
     */
    public String getDeviceInfo() {
        String actualDeviceInfo = this.deviceInfo;
        if(this.deviceInfo.equalsIgnoreCase("{}")){
            switch (deviceType){
                case "SWITCHD":
                    actualDeviceInfo = "{'dimmer_1':'Dimmer'}";
                    break;
                case "SWITCH1":
                    actualDeviceInfo = "{'switch_1':'Switch One'}";
                    break;
                case "SWITCHMP":
                    actualDeviceInfo = "{'switch_1':'Socket'}";
                    break;
                case "SWITCH2":
                    actualDeviceInfo = "{'switch_1':'Switch One','switch_2':'Switch Two'}";
                    break;
                case "SWITCHYL":
                    actualDeviceInfo = "{'switch_1':'Door Lock'}";
                    break;
                case "SWITCH4":
                    actualDeviceInfo = "{'switch_1':'Switch One','switch_2':'Switch Two','switch_3':'Switch Three','switch_4':'Switch Four'}";
                    break;
                case "SWITCH5":
                    actualDeviceInfo = "{'switch_1':'Switch One','switch_2':'Switch Two','switch_3':'Switch Three','switch_4':'Switch Four','switch_5':'Switch Five'}";
                    break;
                case "SWITCH6":
                    actualDeviceInfo = "{'switch_1':'Switch One','switch_2':'Switch Two','switch_3':'Switch Three','switch_4':'Switch Four','dimmer_1':'Fan One'}";
                    break;
                case "SWITCH10":
                    actualDeviceInfo = "{'switch_1':'Switch One','switch_2':'Switch Two','switch_3':'Switch Three','switch_4':'Switch Four','switch_5':'Switch Five','switch_6':'Switch Six','dimmer_1':'Fan One','dimmer_2':'Fan Two'}";
                    break;
                case "SWITCH7":
                    actualDeviceInfo = "{'switch_1':'Switch One','switch_2':'Switch Two','switch_3':'Switch Three','switch_4':'Switch Four','switch_5':'Switch Five','switch_6':'Switch Six','switch_7':'Switch Seven','dimmer_1':'Switch Eight'}";
                    break;
                case "SWITCHCT":
                case "SWITCHCURTAIN":
                    actualDeviceInfo = "{'switch_1':'Open','switch_2':'Close'}";
                    break;
                case "SWITCH8":
                    actualDeviceInfo = "{'switch_1':'Switch One','switch_2':'Switch Two','switch_3':'Switch Three','switch_4':'Switch Four','switch_5':'Switch Five','switch_6':'Switch Six','switch_7':'Switch Seven','switch_8':'Switch Eight'}";
                    break;
                case "SENSORIVF":
                    actualDeviceInfo = "{'weight':'Weight','threshold':'Threshold'}";
                    break;
                case "IRBLAST":
                case "IRBLAST2":
                    break;

            }
            try{
                // The templates use single quotes, which org.json accepts; toString writes them
                // back out as standard double-quoted JSON.
                return new JSONObject(actualDeviceInfo).toString();
            }
            catch (JSONException e){
                // A parse failure is logged and falls through to return the stored "{}".
                Log.e("json error","empty data send error");
            }
        }
        return deviceInfo;
    }

    public String getDeviceInfoR() {
        return deviceInfo;
    }

    /**
     * An empty location reads as "Hall", which is also the first default in LocationBuilder. A
     * null location would throw here.
     */
    public String getDeviceLocation() {
        if(deviceLocation.isEmpty()){
            return "Hall";
        }
        else {
            return deviceLocation;
        }
    }

    public String getDeviceLocationR() {
        return deviceLocation;
    }

    /**
     * Defaults are skipped for devices whose make is "SCENE", in any letter case, so scenes keep
     * "{}". Other types get every channel set to "0". For example, SWITCHD gives {"dimmer_1":"0"},
     * and IRBLAST gives six "0" keys plus an empty "trig".
     */
    public String getDeviceState() {
        String actualDeviceState = this.deviceState;
        if(this.deviceState.equalsIgnoreCase("{}")&&!make.equalsIgnoreCase("SCENE")){
            switch (deviceType){
                case "SWITCHD":
                    actualDeviceState = "{'dimmer_1':'0'}";
                    break;
                case "SWITCH1":
                case "SWITCHMP":
                    actualDeviceState = "{'switch_1':'0'}";
                    break;
                case "SWITCH2":
                case "SWITCHYL":
                case "SWITCHCT":
                case "SWITCHCURTAIN":
                    actualDeviceState = "{'switch_1':'0','switch_2':'0'}";
                    break;
                case "SWITCH4":
                    actualDeviceState = "{'switch_1':'0','switch_2':'0','switch_3':'0','switch_4':'0'}";
                    break;
                case "SWITCH5":
                    actualDeviceState = "{'switch_1':'0','switch_2':'0','switch_3':'0','switch_4':'0','switch_5':'0'}";
                    break;
                case "SWITCH6":
                    actualDeviceState = "{'switch_1':'0','switch_2':'0','switch_3':'0','switch_4':'0','dimmer_1':'0'}";
                    break;
                case "SWITCH10":
                    actualDeviceState = "{'switch_1':'0','switch_2':'0','switch_3':'0','switch_4':'0','switch_5':'0','switch_6':'0','dimmer_1':'0','dimmer_2':'0'}";
                    break;
                case "SWITCH7":
                    actualDeviceState = "{'switch_1':'0','switch_2':'0','switch_3':'0','switch_4':'0','switch_5':'0','switch_6':'0','switch_7':'0','dimmer_1':'0'}";
                    break;
                case "SWITCH8":
                    actualDeviceState = "{'switch_1':'0','switch_2':'0','switch_3':'0','switch_4':'0','switch_5':'0','switch_6':'0','switch_7':'0','switch_8':'0'}";
                    break;
                case "SENSORIVF":
                    actualDeviceState = "{'weight':'0','threshold':'0'}";
                    break;
                case "IRBLAST":
                case "IRBLAST2":
                    actualDeviceState = "{'tv':'0','stb':'0','scr':'0','multi':'0','proj':'0','ac':'0','trig':''}";
                    break;

            }
            try{
                // As in getDeviceInfo, a parse failure only logs and leaves the stored text as the
                // result.
                return new JSONObject(actualDeviceState).toString();
            }
            catch (JSONException e){
                Log.e("json error","empty data send error");
            }
        }
        return deviceState;
    }

    public String getDeviceStateR() {
        return deviceState;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getGetServiceURL() {
        return getServiceUrl;
    }

    public String getGetWifiURL() {
        return getWifiUrl;
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * Uses the defaulted state, info, name and location, so a fresh SWITCH1 with no name shows its
     * deviceId, "Hall" and {"switch_1":"0"}. synchState, excludeScene, lastAlive and the URLs are
     * left out.
     */
    public JSONObject getJSON() throws JSONException {
        JSONObject deviceJSON =  new JSONObject();
        deviceJSON.put("deviceType",this.getDeviceType());
        deviceJSON.put("deviceId",this.getDeviceId());
        deviceJSON.put("connectionState",this.isConnectionState());
        deviceJSON.put("deviceChangeCounter",this.getDeviceChangeCounter());
        deviceJSON.put("name",this.getName());
        deviceJSON.put("version",this.getVersion());
        deviceJSON.put("macId",this.getMacId());
        deviceJSON.put("make",this.getMake());
        deviceJSON.put("deviceLocation",this.getDeviceLocation());
        deviceJSON.put("propertyId",this.getPropertyId());
        deviceJSON.put("ownerId",this.getOwnerId());
        JSONObject deviceStateObj = new JSONObject();
        deviceStateObj.put("extra",new JSONObject(this.getDeviceInfo()));
        deviceJSON.put("deviceState",new JSONObject(this.getDeviceState()));
        deviceJSON.put("deviceInfo", deviceStateObj);
        return deviceJSON;
    }

    public long getLastAlive() {
        return lastAlive;
    }

    public String getMacId() {
        return macId;
    }

    public String getMake() {
        return make;
    }

    public String getName() {
        // A null or whitespace-only name, for example "  ", falls back to deviceId.
        if(this.name == null || this.name.trim().isEmpty()){
            return this.deviceId;
        }
        return name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public String getSetServiceURL() {
        return setServiceUrl;
    }

    public String getSetWifiURL() {
        return setWifiUrl;
    }

    public int getSynchState() {
        return synchState;
    }

    public String getVersion() {
        return version;
    }

    public boolean isConnectionState() {
        return connectionState;
    }

    public boolean isExcludeScene() {
        return excludeScene;
    }

    public void setConnectionState(boolean connectionState) {
        this.connectionState = connectionState;
    }

    public void setDefaultssid(String defaultssid) {
        this.defaultssid = defaultssid;
    }

    public void setDeviceChangeCounter(long deviceChangeCounter) {
        this.deviceChangeCounter = deviceChangeCounter;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setDeviceLocation(String deviceLocation) {
        this.deviceLocation = deviceLocation;
    }

    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setExcludeScene(boolean excludeScene) {
        this.excludeScene = excludeScene;
    }

    public void setGetServiceURL(String getServiceUrl) {
        this.getServiceUrl = getServiceUrl;
    }

    public void setGetWifiURL(String getWifiUrl) {
        this.getWifiUrl = getWifiUrl;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setLastAlive(long lastAlive) {
        this.lastAlive = lastAlive;
    }

    public void setMacId(String macId) {
        this.macId = macId;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    public void setSetServiceURL(String setServiceUrl) {
        this.setServiceUrl = setServiceUrl;
    }

    public void setSetWifiURL(String setWifiUrl) {
        this.setWifiUrl = setWifiUrl;
    }

    public void setSynchState(int synchState) {
        this.synchState = synchState;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
