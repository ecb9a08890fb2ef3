package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617782705_3da4a84a11$19 implements Runnable {
	final Audioplayer_1617782705_3da4a84a11 outer;
	Audioplayer_1617782705_3da4a84a11$19(Audioplayer_1617782705_3da4a84a11 outer) {
		this.outer = outer;
	}

	/**
	 * Only dialog 3 is removed and a toast shown; no details fields change and detailsRequested
	 * stays as it was.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		// display a message saying we were unable to get the track's info
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
