/*
 * Runnable that removes dialog 3 and then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617778955_4d6d6bfc05$19 implements Runnable
{
    final Audioplayer_1617778955_4d6d6bfc05 outer;
    
    Audioplayer_1617778955_4d6d6bfc05$19(final Audioplayer_1617778955_4d6d6bfc05 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
