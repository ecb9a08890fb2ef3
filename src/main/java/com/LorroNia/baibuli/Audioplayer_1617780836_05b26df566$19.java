/*
 * Runnable that dismisses dialog 3 and tells the user the track info could not be fetched.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

/**
 * On UI thread, displays error message to user.
 */
final class Audioplayer_1617780836_05b26df566$19 implements Runnable {
    final/* synthetic */ Audioplayer_1617780836_05b26df566 this$0;

    Audioplayer_1617780836_05b26df566$19(Audioplayer_1617780836_05b26df566 paramAudioplayer_1617780836_05b26df566) {
        this.this$0 = paramAudioplayer_1617780836_05b26df566;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; the activity itself serves as the Toast's context.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
