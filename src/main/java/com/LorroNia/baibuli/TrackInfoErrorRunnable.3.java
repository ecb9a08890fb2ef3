/*
 * Removes dialog 3 from the player and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1617784030_63be166f92 audioplayer;

	TrackInfoErrorRunnable(final Audioplayer_1617784030_63be166f92 player) {
		this.audioplayer = player;
	}

	@Override
	public final void run() {
		this.audioplayer.removeDialog(3);
		Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
