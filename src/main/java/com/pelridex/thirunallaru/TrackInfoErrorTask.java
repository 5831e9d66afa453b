package com.pelridex.thirunallaru;

import android.widget.Toast;

// Dismisses the track info dialog and shows a toast that the track info could not be loaded.
final class TrackInfoErrorTask implements Runnable {

    final Audioplayer_1578901203_55fa116608 player;

    TrackInfoErrorTask(Audioplayer_1578901203_55fa116608 _player) {
        player = _player;
    }

    @Override
    public final void run() {
        // Nothing replaces the removed dialog. The toast is the only feedback for the failure.
        player.removeDialog(Audioplayer_1578901203_55fa116608.DIALOG_GETTING_TRACK_INFO);
        Toast toast = Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

};
