/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * on the outer player.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617641402_4d04c0a84d$19 implements Runnable {
    final Audioplayer_1617641402_4d04c0a84d outer;
    
    Audioplayer_1617641402_4d04c0a84d$19(Audioplayer_1617641402_4d04c0a84d playlistPlayer) {
        this.outer = playlistPlayer;
    }    

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
