package com.LorroNia.baibuli;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and tells the user that track info could not be loaded.
 */
final class ToastErrorTask implements Runnable {

    private final AudioPlayerActivity owner;

    ToastErrorTask(final AudioPlayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first. This path shows a toast instead of dialog 2.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
