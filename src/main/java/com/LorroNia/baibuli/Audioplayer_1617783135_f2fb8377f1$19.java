/*
 * Closes dialog 3 and tells the user that track info could not be retrieved.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617783135_f2fb8377f1$19 implements Runnable {
    final /* synthetic */ Audioplayer_1617783135_f2fb8377f1 activity;

    Audioplayer_1617783135_f2fb8377f1$19(Audioplayer_1617783135_f2fb8377f1 audioplayer) {
        this.activity = audioplayer;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
