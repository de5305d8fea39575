/*
 * Tells callers which player to use, and the answer is always the stream player, whatever context
 * is passed.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.content.Context;

/**
 * Player settings; this app has only the stream player.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
