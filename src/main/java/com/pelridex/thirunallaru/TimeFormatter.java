/*
 * Turns a player position in milliseconds into the minutes-and-seconds text the time views show.
 */
package com.pelridex.thirunallaru;

import java.util.Locale;

/**
 * Formats player times for the time views.
 */
public class TimeFormatter {

    /**
     * Milliseconds as "m:ss", minutes not capped: 0 gives "0:00", 65000 gives "1:05", 4500000
     * gives "75:00".
     */
    public static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 65999 still gives "1:05"; Locale.US
        // keeps the digits ASCII whatever the device locale.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
