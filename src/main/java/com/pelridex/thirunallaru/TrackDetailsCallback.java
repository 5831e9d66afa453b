package com.pelridex.thirunallaru;

// Listener that passes the track details loaded for an item on to the player.
final class TrackDetailsCallback implements TrackDetailsFetcher.TrackListener {

    final Audioplayer_1578901203_55fa116608 player;
    final AudioItem item;

    TrackDetailsCallback(Audioplayer_1578901203_55fa116608 _player, AudioItem _item) {
        player = _player;
        item = _item;
    }

    @Override
    public final void onTrackDetails(TrackDetails track) {
        player.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String html, int errmask) {
        // Only error masks -3 and -1 keep the returned HTML on the player. Other errors are
        // dropped.
        if ((errmask == -3) || (errmask == -1)) {
            player.lastBadHtml = html;
        }
    }

};
