/*
 * Runnable for when track info cannot be shown: it tells the user with the
 * unable_to_get_track_info string and leaves the player's track info fields unchanged.
 */
package com.pelridex.thirunallaru;

import android.widget.Toast;

final class Audioplayer_1578900750_a0d8726053$19 implements Runnable {
    final Audioplayer_1578901203_55fa116608 player;

    Audioplayer_1578900750_a0d8726053$19(Audioplayer_1578901203_55fa116608 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
        // Closes the progress dialog and shows a long toast.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
