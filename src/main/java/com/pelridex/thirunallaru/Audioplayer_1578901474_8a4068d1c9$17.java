package com.pelridex.thirunallaru;

final class Audioplayer_1578901474_8a4068d1c9$17 implements InfoListener {
	final Audioplayer_1578901203_55fa116608 this$0;
	final AudioItem val$track;

	Audioplayer_1578901474_8a4068d1c9$17(final Audioplayer_1578901203_55fa116608 audioplayer_1578901474_8a4068d1c9, final AudioItem val$track) {
		this.this$0 = audioplayer_1578901474_8a4068d1c9;
		this.val$track = val$track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed and the request closed before any field changes. Dialog 2 is shown
		// only after showingTrackInfo is set.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$track.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			// A null result still shows dialog 2, with empty artist, album and year rather than
			// null.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
