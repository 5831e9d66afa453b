package com.pelridex.thirunallaru;

final class Audioplayer_1578901474_8a4068d1c9$18 implements Runnable {
	final Audioplayer_1578901474_8a4068d1c9 this$0;
	final AudioItem val$track;

	Audioplayer_1578901474_8a4068d1c9$18(final Audioplayer_1578901474_8a4068d1c9 audioplayer_1578901474_8a4068d1c9, final AudioItem val$track) {
		this.this$0 = audioplayer_1578901474_8a4068d1c9;
		this.val$track = val$track;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the track's title and description. Here resetInfoDialog runs
		// before the fields are filled.
		this.this$0.removeDialog(3);
		this.this$0.finishInfoRequest();
		this.this$0.resetInfoDialog();
		this.this$0.infoTitle = this.val$track.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$track.description;
		this.this$0.refreshTrackInfo();
		this.this$0.infoReady = true;
		this.this$0.showDialog(2);
	}
}
