package com.pelridex.thirunallaru;

import android.widget.Toast;

final class Audioplayer_1578900449_fa143cd9bf$19 implements Runnable
{
	Audioplayer_1578900449_fa143cd9bf$19(Audioplayer_1578901203_55fa116608 audioplayer_1578900449_fa143cd9bf)
    {
        this.this$0 = audioplayer_1578900449_fa143cd9bf;
    }

    /**
     * Removes the same dialog as the success paths, then shows a toast. Duration 1 is
     * Toast.LENGTH_LONG.
     */
    @Override
    public final void run()
    {
    	this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1578901203_55fa116608 this$0;
}
