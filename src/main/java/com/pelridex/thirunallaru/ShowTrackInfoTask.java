package com.pelridex.thirunallaru;

// Shows the track info dialog for an item without artist, album and year fields.
final class ShowTrackInfoTask implements Runnable {

    final Audioplayer_1578901369_b7d64295c6 player;
    final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1578901369_b7d64295c6 _player, AudioItem _item) {
        player = _player;
        item = _item;
    }

    /**
     * Every field is overwritten after clearTrackInfoState, so nothing from an earlier item
     * remains. Only the title and description come from the item.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1578901369_b7d64295c6.clearTrackInfoState(player);
        Audioplayer_1578901369_b7d64295c6.hideTrackInfoRefresh(player);
        player.trackTitle = item.title;
        player.artist = "";
        player.album = "";
        player.year = "";
        player.shoutcast = "";
        player.description = item.description;
        Audioplayer_1578901369_b7d64295c6.refreshTrackInfoFields(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

};
