/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617645808_20bc94af40$19 implements Runnable {
	final Audioplayer_1617645808_20bc94af40 audioplayer;

	Audioplayer_1617645808_20bc94af40$19(
			final Audioplayer_1617645808_20bc94af40 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
