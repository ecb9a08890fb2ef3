/*
 * A Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617740133_ffef3a39e6$19 implements Runnable {
    final Audioplayer_1617740133_ffef3a39e6 outer;

    Audioplayer_1617740133_ffef3a39e6$19(Audioplayer_1617740133_ffef3a39e6 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // No track-info fields are changed and no dialog is shown.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
