/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617739676_6baf62cf59$19
implements Runnable
{
    final Audioplayer_1617739676_6baf62cf59 owner;

    Audioplayer_1617739676_6baf62cf59$19(Audioplayer_1617739676_6baf62cf59 audioplayer)
    {
        owner = audioplayer;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
