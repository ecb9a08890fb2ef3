/*
 * Dismisses dialog 3 of the given Audioplayer and shows a long toast saying the track's info could
 * not be got.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class UnreadableTrackInfoRunnable implements Runnable {
    final Audioplayer outer;

    UnreadableTrackInfoRunnable(Audioplayer outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // No track fields are set on this path.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
