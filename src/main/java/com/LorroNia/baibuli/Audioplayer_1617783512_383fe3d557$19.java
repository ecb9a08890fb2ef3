/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617783512_383fe3d557$19
    implements Runnable
{

    @Override
    public final void run()
    {
        audioplayer_obj.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audioplayer_obj, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1617783512_383fe3d557 audioplayer_obj;

    Audioplayer_1617783512_383fe3d557$19(Audioplayer_1617783512_383fe3d557 audioplayer)
    {
        audioplayer_obj = audioplayer;
    }
}
