package com.pelridex.thirunallaru;

import android.widget.Toast;

final class Audioplayer_1578900750_a0d8726053$19 implements Runnable {
    final Audioplayer_1578901203_55fa116608 player;

    Audioplayer_1578900750_a0d8726053$19(Audioplayer_1578901203_55fa116608 audioplayer_1578900750_a0d8726053) {
        this.player = audioplayer_1578900750_a0d8726053;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Closes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
