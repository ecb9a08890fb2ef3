/*
 * Closes dialog 3 and shows a toast saying the track info could not be got, using the player as
 * the toast's context.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audioplayer_1617700152_71c8584868 player;
    
    UnableToGetTrackInfoRunnable(final Audioplayer_1617700152_71c8584868 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
