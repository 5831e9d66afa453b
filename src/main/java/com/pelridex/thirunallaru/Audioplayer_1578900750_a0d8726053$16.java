package com.pelridex.thirunallaru;

final class Audioplayer_1578900750_a0d8726053$16 implements TrackDetailsFetcher.TrackListener {
    final Audioplayer_1578901203_55fa116608 player;
    final AudioItem audioItem;

    Audioplayer_1578900750_a0d8726053$16(Audioplayer_1578901203_55fa116608 audioplayer_1578900750_a0d8726053, AudioItem audioItem) {
        this.player = audioplayer_1578900750_a0d8726053;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        this.player.showTrackInfo(this.audioItem, trackDetails);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 are kept as the track error message. Other codes are ignored.
        if (i == -3 || i == -1) {
            this.player.lastBadHtml = str;
        }
    }
}
