/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a Toast with
 * duration 1, Toast.LENGTH_LONG; it needs only the owner.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617639210_e21f7050a4$19 implements Runnable
{
    final Audioplayer_1617639210_e21f7050a4 owner;
    
    Audioplayer_1617639210_e21f7050a4$19(Audioplayer_1617639210_e21f7050a4 audioplayer_1617639210_e21f7050a4) {
        super();
        this.owner = audioplayer_1617639210_e21f7050a4;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
