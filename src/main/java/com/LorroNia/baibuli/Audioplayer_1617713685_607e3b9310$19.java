/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617713685_607e3b9310$19
    implements Runnable
{

    final Audioplayer_1617713685_607e3b9310 outer;

    Audioplayer_1617713685_607e3b9310$19(Audioplayer_1617713685_607e3b9310 audioplayer1)
    {
        outer = audioplayer1;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
