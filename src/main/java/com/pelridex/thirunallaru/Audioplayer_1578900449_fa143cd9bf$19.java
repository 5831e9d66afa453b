package com.pelridex.thirunallaru;

import android.widget.Toast;

final class Audioplayer_1578900449_fa143cd9bf$19 implements Runnable
{
	Audioplayer_1578900449_fa143cd9bf$19(Audioplayer_1578901203_55fa116608 player)
    {
        this.player = player;
    }

    /**
     * Removes the same dialog as the success paths, then shows a long toast.
     */
    @Override
    public final void run()
    {
    	player.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1578901203_55fa116608 player;
}
