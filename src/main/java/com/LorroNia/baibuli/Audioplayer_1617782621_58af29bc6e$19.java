package com.LorroNia.baibuli;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user, through a long toast showing the unable_to_get_track_info
 * string, that track info could not be obtained.
 */
final class Audioplayer_1617782621_58af29bc6e$19 implements java.lang.Runnable {

	final com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e outer;

	Audioplayer_1617782621_58af29bc6e$19(com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, com.LorroNia.baibuli.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
