/*
 * The one playback type the audio service is told to use.
 */
package com.pelridex.thirunallaru;

/**
 * How the audio service plays. STREAM (extra PLAYER_TYPE 0) is the only type the app uses.
 */
public enum PlayerType {
    STREAM
}
