/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617778585_048164b0f2$19 implements Runnable {
    
    final Audioplayer_1617778585_048164b0f2 activity;
    
    Audioplayer_1617778585_048164b0f2$19(final Audioplayer_1617778585_048164b0f2 audioServiceBinderActivity) {
        activity = audioServiceBinderActivity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
