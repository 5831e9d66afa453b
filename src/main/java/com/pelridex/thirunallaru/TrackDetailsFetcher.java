/*
 * Only declares a callback for delivering track details, or an error message with a code.
 */
package com.pelridex.thirunallaru;

/**
 * Holds the listener of a track details fetch.
 */
public class TrackDetailsFetcher {

    public interface TrackListener {
        void onTrackDetails(TrackDetails details);

        void onError(String message, int code);
    }
}
