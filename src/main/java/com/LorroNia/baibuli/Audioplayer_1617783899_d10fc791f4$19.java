/*
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617783899_d10fc791f4$19
    implements Runnable
{
    final Audioplayer_1617783899_d10fc791f4 owner;

    Audioplayer_1617783899_d10fc791f4$19(Audioplayer_1617783899_d10fc791f4 audioplayer)
    {
        owner = audioplayer;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
