/*
 * Holds the app's one player preference, fixed in code rather than read from stored settings.
 */
package com.pelridex.thirunallaru;

import android.content.Context;

/**
 * Player settings read by the audio screens.
 */
public class PodcastPreferences {

    /**
     * The app has no setting for the player type, so it is always STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
