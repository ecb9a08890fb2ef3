package com.LorroNia.baibuli;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast from a string resource saying that track info could not
 * be fetched.
 */
final class Audioplayer_1617643669_ce14d9c6fa$19 implements Runnable {
    final Audioplayer_1617643669_ce14d9c6fa outer;

    Audioplayer_1617643669_ce14d9c6fa$19(final Audioplayer_1617643669_ce14d9c6fa outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
