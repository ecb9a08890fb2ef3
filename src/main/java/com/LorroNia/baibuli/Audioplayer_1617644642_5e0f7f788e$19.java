/*
 * Runnable that removes dialog 3 on the player and shows the unable_to_get_track_info string as a
 * toast.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617644642_5e0f7f788e$19 implements Runnable {
    final Audioplayer_1617644642_5e0f7f788e player;

    Audioplayer_1617644642_5e0f7f788e$19(Audioplayer_1617644642_5e0f7f788e mediaPlayer) {
        this.player = mediaPlayer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.player.removeDialog(3);
        // The player serves as the Context; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
