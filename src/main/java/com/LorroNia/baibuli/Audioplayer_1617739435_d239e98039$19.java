/*
 * Runnable for when track info cannot be obtained: it removes dialog 3 and shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617739435_d239e98039$19 implements Runnable {
    final Audioplayer_1617739435_d239e98039 this$0;

    Audioplayer_1617739435_d239e98039$19(Audioplayer_1617739435_d239e98039 this$0) {
        this.this$0 = this$0;
    }

    @Override
    final public void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
