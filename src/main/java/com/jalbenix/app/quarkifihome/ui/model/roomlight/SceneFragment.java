/*
 * Holds one step of a scene: target device id, type, target value, device name and a display name.
 * The setters for device name, name and type turn short device codes such as "tv" or "ac" into
 * readable labels, and any code not listed is kept unchanged. setName also pulls a command out of
 * the raw name and appends it, decoding air-conditioner commands into an on/off state and a
 * temperature.
 */
package com.jalbenix.app.quarkifihome.ui.model.roomlight;

import java.util.StringTokenizer;

public class SceneFragment
{
    private String deviceId;
    private String type;
    private String targetValue;
    private String deviceName;
    private String name;

    public SceneFragment(){}

    public String getDeviceId()
    {
        return deviceId;
    }

    public String getName()
    {
        return name;
    }

    public String getTargetValue()
    {
        return targetValue;
    }

    public String getType()
    {
        return type;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
        // Switching on a null string throws, so a device name must be non-null.
        switch (deviceName)
        {
            case "proj":
                this.deviceName="Projector";
                break;
            case "scr":
                this.deviceName="Screen";
                break;
            case "tv":
                this.deviceName="TV";
                break;
            case "cable":
                this.deviceName="STB";
                break;
            case "ac":
                this.deviceName="AC";
                break;
            case "multi":
                this.deviceName="AVR";
                break;
            case "tmr":
                // This label reads "Timer Delay", while setName and setType give "Time Delay" for
                // the same code.
                this.deviceName="Timer Delay";
                break;
        }
    }

    public void setName(String name)
    {
        this.name = name;
        boolean acFlag = false;
        String existValue = "";
        int count=0;

        //Device Model Name
        StringTokenizer multiTokens = new StringTokenizer(name,"-");
        if(multiTokens.hasMoreTokens())
        {
            //Device Name
            this.name = multiTokens.nextToken();
        }
        // Only the text before the first underscore is kept, so "tv_2" becomes "tv" before the
        // lookup.
        StringTokenizer typeTokens = new StringTokenizer(this.name, "_");
        if(typeTokens.hasMoreTokens())
        {
            //Device Name
            this.name = typeTokens.nextToken();
        }
        switch (this.name)
        {
            case "proj":
                this.name="Projector";
                break;
            case "scr":
                this.name="Screen";
                break;
            case "tv":
                this.name="TV";
                break;
            case "cable":
                this.name="STB";
                break;
            case "ac":
                this.name="AC";
                acFlag = true;
                break;
            case "multi":
                this.name="AVR";
                break;
            case "tmr":
                this.name="Time Delay";
                break;
        }

        //command at 1st position
        if(multiTokens.hasMoreTokens())
            existValue = multiTokens.nextToken();

        // For "ac_1-a:asd:true:tmp:30" the third colon token "true" gives "OFF" and the fourth
        // appends "Temp - tmp", so the final name is "AC-OFFTEMP - TMP". Any third token other
        // than "true" gives "ON"; with fewer than three tokens the raw command is kept.
        if(acFlag)
        {
            //a:asd:true:tmp:30
            multiTokens = new StringTokenizer(existValue, ":");
            while (multiTokens.hasMoreTokens())
            {
                String tkn = multiTokens.nextToken();
                count++;
                if(count==3)
                {
                    if(tkn.equals("true"))
                        existValue = "OFF";
                    else
                        existValue="ON";
                }
                if(count==4)
                    existValue += "Temp - "+tkn;
            }
        }
        // With no command part the label stands alone; otherwise a non-AC name such as
        // "tv_2-power" becomes "TV-POWER".
        if(!existValue.isEmpty()) {
            this.name = this.name + "-" + existValue.toUpperCase();
        }

    }

    public void setTargetValue(String targetValue)
    {
        this.targetValue = targetValue;
    }

    public void setType(String type)
    {
        this.type = type;
        // An empty type yields no tokens, so the empty string is matched and left as it is.
        StringTokenizer multiTokens = new StringTokenizer(this.type,"_");
        if(multiTokens.hasMoreTokens())
            this.type = multiTokens.nextToken();
        switch (this.type)
        {
            case "proj":
                this.type="Projector";
                break;
            case "scr":
                this.type="Screen";
                break;
            case "tv":
                this.type="TV";
                break;
            case "cable":
                this.type="STB";
                break;
            case "ac":
                this.type="AC";
                break;
            case "multi":
                this.type="AVR";
                break;
            case "tmr":
                this.type="Time Delay";
                break;
        }
    }
}
