package com.pelridex.thirunallaru;

/**
 * Shows the dialog for the item with only its title and description. Artist, album, year and
 * shoutcast are cleared to empty strings.
 */
final class Audioplayer_1578901203_55fa116608$18 implements Runnable {
    final Audioplayer_1578901203_55fa116608 audioPlayer;
    final AudioItem val$item;

    Audioplayer_1578901203_55fa116608$18(Audioplayer_1578901203_55fa116608 audioPlayer1, AudioItem audioitem) {
        audioPlayer = audioPlayer1;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        audioPlayer.trackInfoTask = null;
        audioPlayer.pendingTrackInfoItem = null;
        audioPlayer.trackInfoTitle = val$item.title;
        audioPlayer.trackInfoArtist = "";
        audioPlayer.trackInfoAlbum = "";
        audioPlayer.trackInfoYear = "";
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = val$item.description;
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
    }
}
