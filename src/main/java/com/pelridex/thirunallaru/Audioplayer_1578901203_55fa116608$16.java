/*
 * Callback for a track-details fetch made for one AudioItem. Details are handed to the player's
 * showTrackInfo with that item; for error codes -3 and -1 only the message is kept in the player's
 * lastBadHtml, and other errors are ignored.
 */
package com.pelridex.thirunallaru;

final class Audioplayer_1578901203_55fa116608$16 implements TrackDetailsFetcher.TrackListener {
    final Audioplayer_1578901203_55fa116608 audioPlayer;
    final AudioItem item;

    Audioplayer_1578901203_55fa116608$16(Audioplayer_1578901203_55fa116608 audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        audioPlayer.showTrackInfo(item, trackdetails);
    }

    @Override
    public final void onError(String message, int code) {
        if(code == -3 || code == -1)
            audioPlayer.lastBadHtml = message;
    }
}
