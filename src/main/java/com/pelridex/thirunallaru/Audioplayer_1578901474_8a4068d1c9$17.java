package com.pelridex.thirunallaru;

final class Audioplayer_1578901474_8a4068d1c9$17 implements InfoListener {
	final Audioplayer_1578901474_8a4068d1c9 this$0;
	final AudioItem val$track;

	Audioplayer_1578901474_8a4068d1c9$17(final Audioplayer_1578901474_8a4068d1c9 audioplayer_1578901474_8a4068d1c9, final AudioItem val$track) {
		this.this$0 = audioplayer_1578901474_8a4068d1c9;
		this.val$track = val$track;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is removed and the request closed before any field changes. Dialog 2 is shown
		// only after infoReady is set.
		this.this$0.removeDialog(3);
		this.this$0.finishInfoRequest();
		this.this$0.infoTitle = this.val$track.title;
		if (trackInfo != null) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoYear = trackInfo.year;
		} else {
			// A null result still shows dialog 2, with empty artist, album and year rather than
			// null.
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$track.description;
		this.this$0.refreshTrackInfo();
		this.this$0.infoReady = true;
		this.this$0.resetInfoDialog();
		this.this$0.showDialog(2);
	}
}
