/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617642051_806ac57311$19 implements Runnable {
	final Audioplayer_1617642051_806ac57311 owner;

	Audioplayer_1617642051_806ac57311$19(Audioplayer_1617642051_806ac57311 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
