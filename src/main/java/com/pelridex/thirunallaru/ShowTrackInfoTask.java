package com.pelridex.thirunallaru;

// Shows the track info dialog for an item without artist, album and year fields.
final class ShowTrackInfoTask implements Runnable {

    final Audioplayer_1578901203_55fa116608 player;
    final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1578901203_55fa116608 _player, AudioItem _item) {
        player = _player;
        item = _item;
    }

    /**
     * Every field is overwritten after the request is cleared, so nothing from an earlier item
     * remains. Only the title and description come from the item.
     */
    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
        player.trackInfoTask = null;
        player.pendingTrackInfoItem = null;
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1578901203_55fa116608.DIALOG_TRACK_INFO);
    }

};
