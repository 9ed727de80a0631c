/*
 * Holds one parsed voice command as mutable state: the language, a matched device, switch key or
 * scene, a spoken value, success, switch and scene flags, and lastIndex. Strings start null, flags
 * false and lastIndex 0, and each field has a plain getter and setter. VoiceManager's match
 * methods fill a construct in place, and getVoiceConstruct returns the first one whose success
 * flag is set.
 */
package com.jalbenix.app.quarkifihome.ui.controller.voice;

/*
 * Generic Voice Construct
 */
public class VoiceConstruct {

    private String language;
    private String deviceId;
    private String switchId;
    /**
     * processEnglish only checks whether this is null: null limits matching to scenes, with the
     * name starting at word 1 instead of word 2.
     */
    private String value;
    private String sceneId;
    private boolean success = false;
    private boolean switchFlag = false;
    private boolean sceneFlag = false;
    /**
     * processVernacular sets this to the index of the last word its match used, for example 1 when
     * the match took words 0 and 1.
     */
    private int lastIndex = 0;

    public String getDeviceId() {
        return deviceId;
    }

    public String getLanguage() {
        return language;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public String getSceneId() {
        return sceneId;
    }

    public String getSwitchId() {
        return switchId;
    }

    public String getValue() {
        return value;
    }

    public boolean isScene() {
        return sceneFlag;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isSwitch() {
        return switchFlag;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public void setScene(boolean sceneFlag) {
        this.sceneFlag = sceneFlag;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setSwitch(boolean switchFlag) {
        this.switchFlag = switchFlag;
    }

    public void setSwitchId(String switchId) {
        this.switchId = switchId;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
