package com.pelridex.thirunallaru;

// Shows the track info dialog filled from the loaded info, or with empty artist, album and year when there is none.
final class TrackInfoLoadedListener implements InfoListener {

    final Audioplayer_1578901369_b7d64295c6 player;
    final AudioItem item;

    TrackInfoLoadedListener(Audioplayer_1578901369_b7d64295c6 _player, AudioItem _item) {
        player = _player;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        player.removeDialog(3);
        Audioplayer_1578901369_b7d64295c6.clearTrackInfoState(player);
        player.trackTitle = item.title;        
        // A null track empties artist, album and year instead of keeping the previous track's
        // values.
        if (track != null) {
            player.artist = track.artist;
            player.album = track.album;
            player.year = track.year;
        } else {
            player.artist = "";
            player.album = "";
            player.year = "";
        }
        player.shoutcast = "";        
        player.description = item.description;
        // All fields are set before the refresh and showDialog, so the dialog opens with this
        // item's values.
        Audioplayer_1578901369_b7d64295c6.refreshTrackInfoFields(player);
        player.showingTrackInfo = true;
        Audioplayer_1578901369_b7d64295c6.hideTrackInfoRefresh(player);
        player.showDialog(2);
    }

}
