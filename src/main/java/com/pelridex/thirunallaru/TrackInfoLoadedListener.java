package com.pelridex.thirunallaru;

// Shows the track info dialog filled from the loaded info, or with empty artist, album and year when there is none.
final class TrackInfoLoadedListener implements InfoListener {

    final Audioplayer_1578901203_55fa116608 player;
    final AudioItem item;

    TrackInfoLoadedListener(Audioplayer_1578901203_55fa116608 _player, AudioItem _item) {
        player = _player;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        player.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
        player.trackInfoTask = null;
        player.pendingTrackInfoItem = null;
        player.trackInfoTitle = item.title;        
        // A null track empties artist, album and year instead of keeping the previous track's
        // values.
        if (track != null) {
            player.trackInfoArtist = track.artist;
            player.trackInfoAlbum = track.album;
            player.trackInfoYear = track.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";        
        player.trackInfoDescription = item.description;
        // All fields are set before showDialog, so the dialog opens with this
        // item's values.
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1578901203_55fa116608.DIALOG_TRACK_INFO);
    }

}
