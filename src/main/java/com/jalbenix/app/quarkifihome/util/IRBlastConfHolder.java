/*
 * Global, mutable, static configuration strings and identifiers, shared through public fields
 * rather than instances.
 */
package com.jalbenix.app.quarkifihome.util;

public class IRBlastConfHolder {

    public static String stbConf;
    public static String tvConf;
    public static String acConf;
    public static String mmConf;
    public static String projectorConf;
    public static String scrConf;
    public static String multiConf="";
    public static String deviceId="";
    public static String trig="";
    public static String sceneId="";

    /**
     * Sets every field to an empty string; the first six stay null until this runs.
     */
    public static void clear(){
        stbConf="";
        tvConf="";
        acConf="";
        mmConf="";
        projectorConf="";
        scrConf="";
        multiConf="";
        deviceId="";
        trig="";
        sceneId="";
    }

}
