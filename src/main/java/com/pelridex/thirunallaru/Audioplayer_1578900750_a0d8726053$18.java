package com.pelridex.thirunallaru;

final class Audioplayer_1578900750_a0d8726053$18 implements Runnable {
    final Audioplayer_1578900750_a0d8726053 player;
    final AudioItem audioItem;

    Audioplayer_1578900750_a0d8726053$18(Audioplayer_1578900750_a0d8726053 audioplayer_1578900750_a0d8726053, AudioItem audioItem) {
        this.player = audioplayer_1578900750_a0d8726053;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // The same dialog switch as the info callback, but only title and description are filled
        // in.
        this.player.removeDialog(3);
        Audioplayer_1578900750_a0d8726053.stopInfoLookup(this.player);
        // Here the state is refreshed before the fields and showingInfo are set.
        Audioplayer_1578900750_a0d8726053.refreshInfoState(this.player);
        this.player.infoTitle = this.audioItem.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoExtra = "";
        this.player.infoDescription = this.audioItem.description;
        Audioplayer_1578900750_a0d8726053.updateInfoText(this.player);
        this.player.showingInfo = true;
        this.player.showDialog(2);
    }
}
