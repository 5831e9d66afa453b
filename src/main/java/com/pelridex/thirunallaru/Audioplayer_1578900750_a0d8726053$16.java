/*
 * Track details callback for one audio item: it hands the details to the player together with that
 * item for display.
 */
package com.pelridex.thirunallaru;

final class Audioplayer_1578900750_a0d8726053$16 implements TrackDetailsFetcher.TrackListener {
    final Audioplayer_1578901203_55fa116608 player;
    final AudioItem audioItem;

    Audioplayer_1578900750_a0d8726053$16(Audioplayer_1578901203_55fa116608 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        this.player.showTrackInfo(this.audioItem, trackDetails);
    }

    @Override
    public final void onError(String message, int code) {
        // For codes -3 and -1 the message is kept in the player's lastBadHtml; other error codes
        // are dropped.
        if (code == -3 || code == -1) {
            this.player.lastBadHtml = message;
        }
    }
}
