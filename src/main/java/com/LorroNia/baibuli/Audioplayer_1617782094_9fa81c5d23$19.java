/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617782094_9fa81c5d23$19
    implements Runnable {

    Audioplayer_1617782094_9fa81c5d23$19(Audioplayer_1617782094_9fa81c5d23 audioplayer_1617782094_9fa81c5d23) {
        outer = audioplayer_1617782094_9fa81c5d23;
    }

    final Audioplayer_1617782094_9fa81c5d23 outer;	// Outer instance
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
