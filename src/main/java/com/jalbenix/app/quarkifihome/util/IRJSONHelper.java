/*
 * Looks up infrared button code sets by key and converts between the names people see and those
 * keys. getJSON reads a bundled raw resource for known keys and falls back to the app's JSON store
 * for the rest; getJSONCommand parses that text and pulls one button's rawData integers out of its
 * "buttons" array. remapNL and upmapNL mirror each other entry for entry, so every listed name
 * survives a round trip, and any other string passes through unchanged.
 */
package com.jalbenix.app.quarkifihome.util;

import android.content.Context;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IRJSONHelper {
    /**
     * Joins the lines without line breaks, which still leaves JSON text valid. On an IOException
     * it returns whatever was read before the failure.
     */
    private static String readRawResource(Context context, int resourceId) {
        StringBuffer json = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resourceId)));
            String line;
            while ((line = br.readLine()) != null) {
                json.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    /**
     * payload must not be null, since a switch on a null String throws NullPointerException. Keys
     * not listed here, including the short codes remapNL returns such as "PC", are looked up in
     * the JSON store.
     */
    public static String getJSON(Context context, String payload) {
        int resourceId=-1;
        switch (payload) {
            case "lgtv":
                resourceId = R.raw.lgtv;
                break;
            case "lgtv2":
                resourceId = R.raw.lgtv2;
                break;
            case "haierp1":
                resourceId = R.raw.haierp1;
                break;
            case "haierp2":
                resourceId = R.raw.haierp2;
                break;
            case "haierp3":
                resourceId = R.raw.haierp3;
                break;
            case "haierp4":
                resourceId = R.raw.haierp4;
                break;
            case "sonytv":
                resourceId = R.raw.sonytv;
                break;
            case "panasonictv":
                resourceId = R.raw.panasonictv;
                break;
            case "samsungtv":
                resourceId = R.raw.samsungtv;
                break;
            case "mmaxtv":
                resourceId = R.raw.mmaxtv;
                break;
            case "airtel":
                resourceId = R.raw.airtel;
                break;
            case "tatasky":
                resourceId = R.raw.tatasky;
                break;
            case "hathway1":
                resourceId = R.raw.hathway1;
                break;
            case "benq":
                resourceId = R.raw.benq;
                break;
            case "videocond2h":
                resourceId = R.raw.videocond2h;
                break;
            case "elitescreen":
                resourceId = R.raw.elitescreen;
                break;
            case "viewsonic":
                resourceId = R.raw.viewsonic;
                break;
            case "optoma":
                resourceId = R.raw.optoma;
                break;
            case "pioneer":
                resourceId = R.raw.pioneer;
                break;
            case "yamaha":
                resourceId = R.raw.yamaha;
                break;
        }

        if (resourceId==-1)
        {// not found in raw
            JSONObject obj=StorageHandler.getInstance().getJSONStorage().getStorage(payload);
            if(obj!=null)return obj.toString();
            // An empty object has no "buttons" array, so getJSONCommand returns an empty array for
            // unknown keys.
            return "{}";
        }
        else {
            return readRawResource(context, resourceId);
        }
    }

    /**
     * Returns an empty array when the set has no buttons array, no button with that id, or
     * malformed data, because every exception is swallowed here.
     */
    public static int[] getJSONCommand(Context context, String name, String commandName) {
        String raw = getJSON(context, name);

        int[] rawDataInt = new int[0];
        try {
            rawDataInt = extractRawData(new JSONObject(raw).getJSONArray("buttons"), commandName);
        } catch (Exception e) {
        }
        return rawDataInt;
    }

    /**
     * Turns a display name into a lookup key, for example "Haier Two" into "haierp2"; unlisted
     * names are returned unchanged.
     */
    public static String remapNL(String name) {
        switch (name) {
            case "LG TV":
                return "lgtv";
            case "LG TV Two":
                return "lgtv2";
            case "Sony TV":
                return "sonytv";
            case "Panasonic TV":
                return "panasonictv";
            case "Samsung TV":
                return "samsungtv";
            case "Micromax TV":
                return "mmaxtv";
            case "Haier One":
                return "haierp1";
            case "Haier Two":
                return "haierp2";
            case "Haier Three":
                return "haierp3";
            case "Haier Four":
                return "haierp4";
            case "LG":
                return "LG";
            case "Mitsubishi":
                return "mitsubishi";
            case "Airtel":
                return "airtel";
            case "Tata Sky":
                return "tatasky";
            case "Hathway One":
                return "hathway1";
            case "Benq":
                return "benq";
            case "Videocon D2H":
                return "videocond2h";
            case "Elite Screen":
                return "elitescreen";
            case "View Sonic":
                return "viewsonic";
            case "Optoma":
                return "optoma";
            case "Pioneer":
                return "pioneer";
            case "Yamaha":
                return "yamaha";
            case "Panasonic CKP":
                return "PC";
            case "Panasonic DKE":
                return "PD";
            case "Panasonic JKE":
                return "PJ";
            case "Panasonic NKE":
                return "PN";
            case "Panasonic LKE":
                return "PL";
            case "Carrier NQV":
                return "CN";
            case "Carrier MCA":
                return "CM";
            case "Midea":
                return "MH";
            case "Mitshubishi FD":
                return "MF";
            case "Mitshubishi FE":
                return "ME";
            case "Mitshubishi MS":
                return "MS";
            case "Mitshubishi FA":
                return "MA";
            case "Samsung AVQ":
                return "SA";
            case "Samsung FJM":
                return "SF";
            case "Sharp":
                return "SH";
            case "Daikin":
                return "DH";
            case "Hisense":
                return "HI";
            case "Toshiba":
                return "TH";
            case "Toshiba Daiseikai":
                return "TD";
            case "OGeneral":
                return "OJ";
            case "Videocon/Voltas":
                return "VT";
            case "Hitachi":
                return "HT";
            default:
                return name;

        }
    }

    /**
     * Inverse of remapNL: "haierp2" gives "Haier Two", and unlisted keys are returned unchanged.
     */
    public static String upmapNL(String name) {
        switch (name) {
            case "lgtv":
                return "LG TV";
            case "lgtv2":
                return "LG TV Two";
            case "sonytv":
                return "Sony TV";
            case "panasonictv":
                return "Panasonic TV";
            case "samsungtv":
                return "Samsung TV";
            case "mmaxtv":
                return "Micromax TV";
            case "haierp1":
                return "Haier One";
            case "haierp2":
                return "Haier Two";
            case "haierp3":
                return "Haier Three";
            case "haierp4":
                return "Haier Four";
            case "LG":
                return "LG";
            case "mitsubishi":
                return "Mitsubishi";
            case "airtel":
                return "Airtel";
            case "tatasky":
                return "Tata Sky";
            case "hathway1":
                return "Hathway One";
            case "videocond2h":
                return "Videocon D2H";
            case "elitescreen":
                return "Elite Screen";
            case "viewsonic":
                return "View Sonic";
            case "optoma":
                return "Optoma";
            case "pioneer":
                return "Pioneer";
            case "yamaha":
                return "Yamaha";
            case "PC":
                return "Panasonic CKP";
            case "PD":
                return "Panasonic DKE";
            case "PJ":
                return "Panasonic JKE";
            case "PN":
                return "Panasonic NKE";
            case "PL":
                return "Panasonic LKE";
            case "CN":
                return "Carrier NQV";
            case "CM":
                return "Carrier MCA";
            case "MH":
                return "Midea";
            case "MF":
                return "Mitshubishi FD";
            case "ME":
                return "Mitshubishi FE";
            case "MS":
                return "Mitshubishi MS";
            case "MA":
                return "Mitshubishi FA";
            case "SA":
                return "Samsung AVQ";
            case "SF":
                return "Samsung FJM";
            case "SH":
                return "Sharp";
            case "DH":
                return "Daikin";
            case "HI":
                return "Hisense";
            case "TH":
                return "Toshiba";
            case "TD":
                return "Toshiba Daiseikai";
            case "OJ":
                return "OGeneral";
            case "VT":
                return "Videocon/Voltas";
            case "benq":
                return "Benq";
            case "HT":
                return "Hitachi";
            default:
                return name;

        }
    }

    /**
     * The first button whose button_id matches wins. An entry without button_id or rawData throws
     * JSONException, which getJSONCommand turns into an empty result.
     */
    private static int[] extractRawData(JSONArray buttons, String commandName) throws JSONException {
        int[] rawDataInt = new int[0];
        for (int i = 0; i < buttons.length(); i++) {

            if (((JSONObject) buttons.get(i)).getString("button_id").equals(commandName)) {
                rawDataInt = new int[((JSONObject) buttons.get(i)).getJSONArray("rawData").length()];

                for (int j = 0; j < rawDataInt.length; j++) {
                    rawDataInt[j] = ((JSONObject) buttons.get(i)).getJSONArray("rawData").getInt(j);
                }
                break;
            }

        }
        return rawDataInt;
    }
}
