/*
 * Closes the progress dialog and shows a long toast with the unable_to_get_track_info string
 * instead of opening the track-info dialog.
 */
package com.pelridex.thirunallaru;

import android.widget.Toast;

final class Audioplayer_1578901203_55fa116608$19 implements Runnable {
    final Audioplayer_1578901203_55fa116608 audioPlayer;

    Audioplayer_1578901203_55fa116608$19(Audioplayer_1578901203_55fa116608 audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
