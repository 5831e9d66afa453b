package com.pelridex.thirunallaru;

final class Audioplayer_1578900750_a0d8726053$17 implements InfoListener {
    final Audioplayer_1578900750_a0d8726053 player;
    final AudioItem audioItem;

    Audioplayer_1578900750_a0d8726053$17(Audioplayer_1578900750_a0d8726053 audioplayer_1578900750_a0d8726053, AudioItem audioItem) {
        this.player = audioplayer_1578900750_a0d8726053;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.player.removeDialog(3);
        Audioplayer_1578900750_a0d8726053.stopInfoLookup(this.player);
        this.player.infoTitle = this.audioItem.title;
        // Without track info, artist, album and genre are blanked. Title and description always
        // come from the audio item.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoExtra = "";
        this.player.infoDescription = this.audioItem.description;
        Audioplayer_1578900750_a0d8726053.updateInfoText(this.player);
        this.player.showingInfo = true;
        Audioplayer_1578900750_a0d8726053.refreshInfoState(this.player);
        this.player.showDialog(2);
    }
}
