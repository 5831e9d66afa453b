package com.pelridex.thirunallaru;

final class Audioplayer_1578900750_a0d8726053$17 implements InfoListener {
    final Audioplayer_1578901203_55fa116608 player;
    final AudioItem audioItem;

    Audioplayer_1578900750_a0d8726053$17(Audioplayer_1578901203_55fa116608 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the track info dialog is shown.
        this.player.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
        this.player.trackInfoTask = null;
        this.player.pendingTrackInfoItem = null;
        this.player.trackInfoTitle = this.audioItem.title;
        // Without track info, artist, album and year are blanked. Title and description always
        // come from the audio item.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.audioItem.description;
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audioplayer_1578901203_55fa116608.DIALOG_TRACK_INFO);
    }
}
