/*
 * Carries the result of one details fetch: a fixed description text plus public integer fields
 * that StreamDetailsTask fills from a server's status line. readTags sets only the description, so
 * a file's counts and bitrate stay 0.
 */
package com.pelridex.thirunallaru;

/**
 * What the track info dialog shows beside the item's own title and description: a text (a live
 * stream's song title, or the tags a file holds) and a live stream's server figures. The shared
 * empty() instance stands for "no details" and is compared by identity.
 */
public class TrackDetails {
    /**
     * A single shared instance returned whenever nothing was found, so callers can test for it
     * with ==.
     */
    private static final TrackDetails EMPTY = new TrackDetails("");

    /** The stream status of the server: 1 while a source is on the air, 0 when not. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    private final String description;

    public TrackDetails(String description) {
        this.description = description;
    }

    public static TrackDetails empty() {
        return EMPTY;
    }

    /**
     * The song title a stream is playing, or the file's tags as "Artist - Title", "Album (Year)"
     * and the comment, one line each. Empty when there is none.
     */
    public String getDescription() {
        return description;
    }
}
