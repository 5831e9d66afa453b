package com.pelridex.thirunallaru;

final class Audioplayer_1578901474_8a4068d1c9$18 implements Runnable {
	final Audioplayer_1578901203_55fa116608 this$0;
	final AudioItem val$track;

	Audioplayer_1578901474_8a4068d1c9$18(final Audioplayer_1578901203_55fa116608 audioplayer_1578901474_8a4068d1c9, final AudioItem val$track) {
		this.this$0 = audioplayer_1578901474_8a4068d1c9;
		this.val$track = val$track;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the track's title and description.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$track.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
