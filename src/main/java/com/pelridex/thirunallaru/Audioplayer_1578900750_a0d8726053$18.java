/*
 * Runnable that closes the getting-track-info dialog and shows the track info dialog for one audio
 * item, without any fetched details.
 */
package com.pelridex.thirunallaru;

final class Audioplayer_1578900750_a0d8726053$18 implements Runnable {
    final Audioplayer_1578901203_55fa116608 player;
    final AudioItem audioItem;

    Audioplayer_1578900750_a0d8726053$18(Audioplayer_1578901203_55fa116608 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
        // Clearing the task and pending item marks the lookup as finished.
        this.player.trackInfoTask = null;
        this.player.pendingTrackInfoItem = null;
        this.player.trackInfoTitle = this.audioItem.title;
        // Artist, album, year and shoutcast are blanked, so the only values shown come from the
        // item's title and description.
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.audioItem.description;
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audioplayer_1578901203_55fa116608.DIALOG_TRACK_INFO);
    }
}
