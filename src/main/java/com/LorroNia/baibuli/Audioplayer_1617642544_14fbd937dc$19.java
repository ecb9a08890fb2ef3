/*
 * Removes dialog 3 from the activity and then shows the unable_to_get_track_info string as a
 * toast.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617642544_14fbd937dc$19
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1617642544_14fbd937dc activity;

    Audioplayer_1617642544_14fbd937dc$19(Audioplayer_1617642544_14fbd937dc activity)
    {
        this.activity = activity;
    }
}
