/*
 * Listener bound to one player and track: fetched details go to the player's showTrackInfo for
 * that track. An error with code -3 or -1 stores its message in lastBadHtml; other codes are
 * ignored.
 */
package com.pelridex.thirunallaru;

final class Audioplayer_1578901474_8a4068d1c9$16 implements TrackDetailsFetcher.TrackListener {
	final Audioplayer_1578901203_55fa116608 player;
	final AudioItem track;

	Audioplayer_1578901474_8a4068d1c9$16(final Audioplayer_1578901203_55fa116608 player, final AudioItem track) {
		this.player = player;
		this.track = track;
	}

	@Override
	public final void onTrackDetails(final TrackDetails trackDetails) {
		this.player.showTrackInfo(this.track, trackDetails);
	}

	@Override
	public final void onError(final String message, final int code) {
		if (code == -3 || code == -1) {
			this.player.lastBadHtml = message;
		}
	}
}
