/*
 * Removes dialog 3 and tells the user by toast that track info could not be obtained.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617650252_842eb1f890$19 implements Runnable
{
    final Audioplayer_1617650252_842eb1f890 outer;
    
    Audioplayer_1617650252_842eb1f890$19(final Audioplayer_1617650252_842eb1f890 outer) {
        super();
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The duration value 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
