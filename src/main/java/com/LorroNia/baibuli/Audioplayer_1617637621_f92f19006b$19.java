package com.LorroNia.baibuli;

import android.widget.Toast;

/**
 * Error handler that removes the loading dialog and notifies the user.
 */
final class Audioplayer_1617637621_f92f19006b$19 implements Runnable {

	final Audioplayer_1617637621_f92f19006b owner;

	Audioplayer_1617637621_f92f19006b$19(Audioplayer_1617637621_f92f19006b owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The success callbacks remove dialog 3 as well, so it is removed whatever the outcome.
		owner.removeDialog(3);
		Toast.makeText(owner,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
