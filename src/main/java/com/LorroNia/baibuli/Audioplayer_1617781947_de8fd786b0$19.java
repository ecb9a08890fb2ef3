/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a toast.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617781947_de8fd786b0$19 implements Runnable
{
    final Audioplayer_1617781947_de8fd786b0 this$0;
    
    Audioplayer_1617781947_de8fd786b0$19(final Audioplayer_1617781947_de8fd786b0 audioplayer_1617781947_de8fd786b0) {
        this.this$0 = audioplayer_1617781947_de8fd786b0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
