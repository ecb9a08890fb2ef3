/*
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617783854_a5cd55422b$19
        implements Runnable {
    final Audioplayer_1617783854_a5cd55422b audioplayer;

    Audioplayer_1617783854_a5cd55422b$19(Audioplayer_1617783854_a5cd55422b audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
