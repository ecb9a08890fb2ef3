/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast; a
 * duration of 1 is Toast.LENGTH_LONG.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617641479_66437f89b1$19
    implements Runnable
{

    final Audioplayer_1617641479_66437f89b1 player;

    Audioplayer_1617641479_66437f89b1$19(Audioplayer_1617641479_66437f89b1 audioplayer)
    {
        player = audioplayer;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
