/*
 * Holds one set-top-box channel's name, number, genre, language and service provider as strings.
 * Fields stay null until set. It is serializable so RoomState can carry it in its channel list.
 */
package com.jalbenix.app.quarkifihome.ui.model.roomlight;

import java.io.Serializable;

public class STBChannelConfig implements Serializable
{
    private String channelName;
    /**
     * Kept as a string, so any sorting on it compares text rather than numbers.
     */
    private String channelNo;
    private String genre;
    private String lang;
    private String serviceProvider;

    public STBChannelConfig(){}

    public String getChannelName()
    {
        return channelName;
    }

    public String getChannelNo()
    {
        return channelNo;
    }

    public String getGenre()
    {
        return genre;
    }

    public String getLang()
    {
        return lang;
    }

    public String getServiceProvider()
    {
        return serviceProvider;
    }

    public void setChannelName(String channelName)
    {
        this.channelName = channelName;
    }

    public void setChannelNo(String channelNo)
    {
        this.channelNo = channelNo;
    }

    public void setGenre(String genre)
    {
        this.genre = genre;
    }

    public void setLang(String lang)
    {
        this.lang = lang;
    }

    public void setServiceProvider(String serviceProvider)
    {
        this.serviceProvider = serviceProvider;
    }
}
