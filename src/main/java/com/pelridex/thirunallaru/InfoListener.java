/*
 * A one-method callback that hands back a track's tags once reading ends.
 */
package com.pelridex.thirunallaru;

/**
 * Receives the tags read for a track; trackInfo is null when there are none.
 */
public interface InfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
