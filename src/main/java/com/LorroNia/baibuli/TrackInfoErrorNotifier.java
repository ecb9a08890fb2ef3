/*
 * Runnable that closes dialog 3 on the player and shows a long toast saying the track info could
 * not be obtained.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {

	private final Audioplayer_1617783403_4a15497965 caller;

	TrackInfoErrorNotifier(Audioplayer_1617783403_4a15497965 caller) {
		this.caller = caller;
	}

	@Override
	public final void run() {
		caller.removeDialog(3);
		Toast.makeText(caller, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
