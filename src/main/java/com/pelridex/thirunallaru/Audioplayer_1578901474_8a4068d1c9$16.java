package com.pelridex.thirunallaru;

/**
 * Hands details loaded for the captured track to the player.
 */
final class Audioplayer_1578901474_8a4068d1c9$16 implements TrackDetailsLoader.TrackListener {
	final Audioplayer_1578901474_8a4068d1c9 this$0;
	final AudioItem val$track;

	Audioplayer_1578901474_8a4068d1c9$16(final Audioplayer_1578901474_8a4068d1c9 audioplayer_1578901474_8a4068d1c9, final AudioItem val$trackItem) {
		this.this$0 = audioplayer_1578901474_8a4068d1c9;
		this.val$track = val$trackItem;
	}

	@Override
	public final void onTrackDetails(final TrackDetails trackDetails) {
		Audioplayer_1578901474_8a4068d1c9.showTrackDetails(this.this$0, this.val$track, trackDetails);
	}

	@Override
	public final void onError(final String mErrorMessage, final int n) {
		// Only codes -3 and -1 keep the message. Every other error code is dropped.
		if (n == -3 || n == -1) {
			this.this$0.errorMessage = mErrorMessage;
		}
	}
}
