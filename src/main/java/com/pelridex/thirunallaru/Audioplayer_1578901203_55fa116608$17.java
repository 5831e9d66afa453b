/*
 * Handles the result of a track-info lookup for one AudioItem. It closes the progress dialog,
 * clears the pending task and item, fills the player's track-info fields and opens the track-info
 * dialog.
 */
package com.pelridex.thirunallaru;

final class Audioplayer_1578901203_55fa116608$17 implements InfoListener {
    final Audioplayer_1578901203_55fa116608 audioPlayer;
    final AudioItem item;

    Audioplayer_1578901203_55fa116608$17(Audioplayer_1578901203_55fa116608 audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audioPlayer.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
        audioPlayer.trackInfoTask = null;
        audioPlayer.pendingTrackInfoItem = null;
        audioPlayer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of leaving values from an earlier
        // item; title and description always come from the item itself.
        if(trackinfo != null) {
            audioPlayer.trackInfoArtist = trackinfo.artist;
            audioPlayer.trackInfoAlbum = trackinfo.album;
            audioPlayer.trackInfoYear = trackinfo.year;
        } else {
            audioPlayer.trackInfoArtist = "";
            audioPlayer.trackInfoAlbum = "";
            audioPlayer.trackInfoYear = "";
        }
        // The shoutcast field is always blanked on this path.
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = item.description;
        audioPlayer.showingTrackInfo = true;
        // All fields and showingTrackInfo are set before showDialog, so the dialog can read them.
        audioPlayer.showDialog(Audioplayer_1578901203_55fa116608.DIALOG_TRACK_INFO);
    }
}
