package com.pelridex.thirunallaru;

/**
 * Hands details loaded for the captured track to the player.
 */
final class Audioplayer_1578901474_8a4068d1c9$16 implements TrackDetailsFetcher.TrackListener {
	final Audioplayer_1578901203_55fa116608 this$0;
	final AudioItem val$track;

	Audioplayer_1578901474_8a4068d1c9$16(final Audioplayer_1578901203_55fa116608 audioplayer_1578901474_8a4068d1c9, final AudioItem val$trackItem) {
		this.this$0 = audioplayer_1578901474_8a4068d1c9;
		this.val$track = val$trackItem;
	}

	@Override
	public final void onTrackDetails(final TrackDetails trackDetails) {
		this.this$0.showTrackInfo(this.val$track, trackDetails);
	}

	@Override
	public final void onError(final String mErrorMessage, final int n) {
		// Only codes -3 and -1 keep the message. Every other error code is dropped.
		if (n == -3 || n == -1) {
			this.this$0.lastBadHtml = mErrorMessage;
		}
	}
}
