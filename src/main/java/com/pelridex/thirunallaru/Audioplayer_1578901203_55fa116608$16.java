package com.pelridex.thirunallaru;

/**
 * Bound to one AudioItem, so the fetched details are applied to that item.
 */
final class Audioplayer_1578901203_55fa116608$16 implements TrackDetailsFetcher.TrackListener {
    final Audioplayer_1578901203_55fa116608 audioPlayer;
    final AudioItem val$item;

    Audioplayer_1578901203_55fa116608$16(Audioplayer_1578901203_55fa116608 audioPlayer1, AudioItem audioitem) {
        audioPlayer = audioPlayer1;
        val$item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        audioPlayer.showTrackInfo(val$item, trackdetails);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store the message in lastBadHtml. Other errors are ignored.
        if(i == -3 || i == -1)
            audioPlayer.lastBadHtml = s;
    }
}
