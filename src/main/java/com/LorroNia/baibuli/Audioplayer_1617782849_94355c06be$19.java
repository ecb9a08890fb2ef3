/*
 * Closes dialog 3 on the owner and tells the user through a toast built from the
 * unable_to_get_track_info string.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617782849_94355c06be$19
    implements Runnable
{
    final Audioplayer_1617782849_94355c06be owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1617782849_94355c06be$19(Audioplayer_1617782849_94355c06be audioplayer)
    {
        owner = audioplayer;
    }
}
