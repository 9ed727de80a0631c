package com.jalbenix.app.quarkifihome.util;

import com.jalbenix.app.quarkifihome.R;

import java.util.HashMap;

/**
 * Picks the logo shown for a set-top-box channel in the IR TV channel list. Names are the
 * "channelId" values of the bundled set-top-box files; each maps to the logo of its genre.
 */
public class ChannelImager {

    private static final HashMap<String, Integer> images = new HashMap<String, Integer>();

    static {
        images.put("City News 24", R.drawable.channel_news);
        images.put("World Report", R.drawable.channel_news);
        images.put("Sports Arena", R.drawable.channel_sports);
        images.put("Cricket Plus", R.drawable.channel_sports);
        images.put("Toon Town", R.drawable.channel_kids);
        images.put("Kids Planet", R.drawable.channel_kids);
        images.put("Family Drama", R.drawable.channel_entertainment);
        images.put("Comedy Hub", R.drawable.channel_entertainment);
        images.put("Cinema One", R.drawable.channel_movies);
        images.put("Classic Films", R.drawable.channel_movies);
    }

    /**
     * Returns the drawable id of the channel's logo. Unknown or null names get the generic logo.
     */
    public static int getImageId(String channelName) {
        Integer imageId = images.get(channelName);
        if (imageId == null) {
            return R.drawable.channel_default;
        }
        return imageId;
    }
}
