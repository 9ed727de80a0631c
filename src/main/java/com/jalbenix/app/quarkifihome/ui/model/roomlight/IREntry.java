/*
 * Holds one ordered step, all as strings: a key, a value, its position in the order and a wait
 * time, with setters to fill it in.
 */
package com.jalbenix.app.quarkifihome.ui.model.roomlight;

public class IREntry
{
    private String key = "";
    /**
     * Defaults to "-1" and a zero wait time until a setter supplies real values.
     */
    private String order= "-1";
    private String value = "";
    private String waitTime = "0";



    public IREntry(){}

    public String getKey()
    {
        return key;
    }

    public String getOrder()
    {
        return order;
    }

    public String getValue()
    {
        return value;
    }

    public String getWaitTime()
    {
        return waitTime;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setOrder(String order)
    {
        this.order = order;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setWaitTime(String waitTime)
    {
        this.waitTime = waitTime;
    }
}
