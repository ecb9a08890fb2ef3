/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * instead of any track info.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617778220_3db435f694$19 implements Runnable {
	Audioplayer_1617778220_3db435f694$19(final Audioplayer_1617778220_3db435f694 paramAudioplayer) {
		audioplayer = paramAudioplayer;
	}
	
	@Override public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audioplayer_1617778220_3db435f694 audioplayer;
}
