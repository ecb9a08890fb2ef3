/*
 * Runnable that removes dialog 3 from the outer object and shows a toast saying that track info
 * could not be obtained.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617699391_150e6eb786$19 implements Runnable {

	final Audioplayer_1617699391_150e6eb786 outer;

	Audioplayer_1617699391_150e6eb786$19(final Audioplayer_1617699391_150e6eb786 audioplayer_1617699391_150e6eb786) {
		outer = audioplayer_1617699391_150e6eb786;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
