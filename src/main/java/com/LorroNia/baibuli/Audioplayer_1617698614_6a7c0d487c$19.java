/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617698614_6a7c0d487c$19 implements Runnable {
    final Audioplayer_1617698614_6a7c0d487c activity;

    Audioplayer_1617698614_6a7c0d487c$19(Audioplayer_1617698614_6a7c0d487c audioplayer) {
        this.activity = audioplayer;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
