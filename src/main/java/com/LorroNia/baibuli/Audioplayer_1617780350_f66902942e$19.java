/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617780350_f66902942e$19 implements Runnable {
    Audioplayer_1617780350_f66902942e$19(Audioplayer_1617780350_f66902942e activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1617780350_f66902942e this$0;
}
