package com.pelridex.thirunallaru;

import android.widget.Toast;

final class Audioplayer_1578901049_6e19fc3472$19 implements Runnable
{
	final Audioplayer_1578901203_55fa116608 owner;

	Audioplayer_1578901049_6e19fc3472$19(final Audioplayer_1578901203_55fa116608 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Only closes the dialog and shows a message; the track fields and showingTrackInfo are left
		// as they were.
		owner.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
