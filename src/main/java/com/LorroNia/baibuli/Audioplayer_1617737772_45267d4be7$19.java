/*
 * Closes dialog 3 and shows a toast saying track info could not be obtained, with the outer player
 * as the toast's Context.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617737772_45267d4be7$19 implements Runnable
{
    final Audioplayer_1617737772_45267d4be7 outer;
    
    Audioplayer_1617737772_45267d4be7$19(
    		Audioplayer_1617737772_45267d4be7 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
