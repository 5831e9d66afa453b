package com.pelridex.thirunallaru;

import android.widget.Toast;

final class Audioplayer_1578901474_8a4068d1c9$19 implements Runnable {
	final Audioplayer_1578901203_55fa116608 this$0;

	Audioplayer_1578901474_8a4068d1c9$19(final Audioplayer_1578901203_55fa116608 audioplayer_1578901474_8a4068d1c9) {
		this.this$0 = audioplayer_1578901474_8a4068d1c9;
	}

	@Override
	public final void run() {
		// Closes dialog 3 without opening dialog 2.
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
