/*
 * Runnable that closes dialog 3 on the given activity and shows a toast saying the track info
 * could not be obtained.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audioplayer_1617640361_ac61feedca this$0;

    TrackInfoErrorToast(Audioplayer_1617640361_ac61feedca audioplayer_1617640361_ac61feedca) {
        this.this$0 = audioplayer_1617640361_ac61feedca;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
