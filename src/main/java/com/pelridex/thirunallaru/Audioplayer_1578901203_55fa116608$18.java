/*
 * Shows the track-info dialog for one AudioItem without any fetched info. After closing the
 * progress dialog and clearing the pending task and item, it fills only title and description from
 * the item and blanks the rest, as Audioplayer_1578901203_55fa116608$17 does for a null result.
 */
package com.pelridex.thirunallaru;

final class Audioplayer_1578901203_55fa116608$18 implements Runnable {
    final Audioplayer_1578901203_55fa116608 audioPlayer;
    final AudioItem item;

    Audioplayer_1578901203_55fa116608$18(Audioplayer_1578901203_55fa116608 audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
        audioPlayer.trackInfoTask = null;
        audioPlayer.pendingTrackInfoItem = null;
        audioPlayer.trackInfoTitle = item.title;
        audioPlayer.trackInfoArtist = "";
        audioPlayer.trackInfoAlbum = "";
        audioPlayer.trackInfoYear = "";
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = item.description;
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(Audioplayer_1578901203_55fa116608.DIALOG_TRACK_INFO);
    }
}
