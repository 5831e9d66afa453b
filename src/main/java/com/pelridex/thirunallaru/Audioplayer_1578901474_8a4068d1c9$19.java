/*
 * Runnable bound to one player that reports a failed track-info request with a long toast, using
 * the player as the Context. It leaves trackInfoTask and pendingTrackInfoItem as they are.
 */
package com.pelridex.thirunallaru;

import android.widget.Toast;

final class Audioplayer_1578901474_8a4068d1c9$19 implements Runnable {
	final Audioplayer_1578901203_55fa116608 player;

	Audioplayer_1578901474_8a4068d1c9$19(final Audioplayer_1578901203_55fa116608 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		// Closes the progress dialog without opening the track info dialog.
		this.player.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
