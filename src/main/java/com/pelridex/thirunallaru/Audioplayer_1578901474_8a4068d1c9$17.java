package com.pelridex.thirunallaru;

final class Audioplayer_1578901474_8a4068d1c9$17 implements InfoListener {
	final Audioplayer_1578901203_55fa116608 player;
	final AudioItem track;

	Audioplayer_1578901474_8a4068d1c9$17(final Audioplayer_1578901203_55fa116608 player, final AudioItem track) {
		this.player = player;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The progress dialog is removed and the request closed before any field changes. The
		// track info dialog is shown only after showingTrackInfo is set.
		this.player.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
		this.player.trackInfoTask = null;
		this.player.pendingTrackInfoItem = null;
		this.player.trackInfoTitle = this.track.title;
		if (trackInfo != null) {
			this.player.trackInfoArtist = trackInfo.artist;
			this.player.trackInfoAlbum = trackInfo.album;
			this.player.trackInfoYear = trackInfo.year;
		} else {
			// A null result still shows the track info dialog, with empty artist, album and year rather than
			// null.
			this.player.trackInfoArtist = "";
			this.player.trackInfoAlbum = "";
			this.player.trackInfoYear = "";
		}
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.track.description;
		this.player.showingTrackInfo = true;
		this.player.showDialog(Audioplayer_1578901203_55fa116608.DIALOG_TRACK_INFO);
	}
}
