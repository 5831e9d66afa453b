package com.pelridex.thirunallaru;

import android.widget.Toast;

final class Audioplayer_1578901203_55fa116608$19 implements Runnable {
    final Audioplayer_1578901203_55fa116608 audioPlayer;

    Audioplayer_1578901203_55fa116608$19(Audioplayer_1578901203_55fa116608 audioPlayer1) {
        audioPlayer = audioPlayer1;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, 1).show();
    }
}
