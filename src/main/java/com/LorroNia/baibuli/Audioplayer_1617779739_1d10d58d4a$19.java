/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using the outer object as the Context.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

/**
 * Run when the track info could not be retrieved
 */
final class Audioplayer_1617779739_1d10d58d4a$19 implements Runnable {
    final Audioplayer_1617779739_1d10d58d4a this$0;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1617779739_1d10d58d4a$19(Audioplayer_1617779739_1d10d58d4a this$0) {
        this.this$0 = this$0;
    }
}
