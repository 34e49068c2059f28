/*
 * Always returns STREAM; the Context is ignored.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.content.Context;

/**
 * Player settings. There is no choice to store: the player type is always STREAM.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
