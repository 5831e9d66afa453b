/*
 * A plain holder of three public tag strings, each null until set.
 */
package com.pelridex.thirunallaru;

/**
 * The tags of a track that the track info dialog shows in its own sections.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
