/*
 * Runnable bound to one player and track that ends a pending track-info request. It clears
 * trackInfoTask and pendingTrackInfoItem, and sets showingTrackInfo before calling showDialog.
 */
package com.pelridex.thirunallaru;

final class Audioplayer_1578901474_8a4068d1c9$18 implements Runnable {
	final Audioplayer_1578901203_55fa116608 player;
	final AudioItem track;

	Audioplayer_1578901474_8a4068d1c9$18(final Audioplayer_1578901203_55fa116608 player, final AudioItem track) {
		this.player = player;
		this.track = track;
	}

	@Override
	public final void run() {
		// Shows the track info dialog with only the track's title and description.
		this.player.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
		this.player.trackInfoTask = null;
		this.player.pendingTrackInfoItem = null;
		this.player.trackInfoTitle = this.track.title;
		// Artist, album, year and shoutcast are set to empty strings, not null.
		this.player.trackInfoArtist = "";
		this.player.trackInfoAlbum = "";
		this.player.trackInfoYear = "";
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.track.description;
		this.player.showingTrackInfo = true;
		this.player.showDialog(Audioplayer_1578901203_55fa116608.DIALOG_TRACK_INFO);
	}
}
