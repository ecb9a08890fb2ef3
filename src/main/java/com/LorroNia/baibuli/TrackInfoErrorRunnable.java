/*
 * Closes dialog 3 on the owner and shows a toast with duration value 1, Toast.LENGTH_LONG, saying
 * track info could not be obtained.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1617779334_810a1f25db owner;
    
    TrackInfoErrorRunnable(final Audioplayer_1617779334_810a1f25db owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
