/*
 * Dismisses dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617645581_336ccda980$19 implements Runnable {
    final Audioplayer_1617645581_336ccda980 this$0;

    Audioplayer_1617645581_336ccda980$19(Audioplayer_1617645581_336ccda980 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run(){
        this$0.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
