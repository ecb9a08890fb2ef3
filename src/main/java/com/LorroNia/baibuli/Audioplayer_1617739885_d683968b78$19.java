/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched,
 * leaving every track field unchanged.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617739885_d683968b78$19 implements Runnable {
	final Audioplayer_1617739885_d683968b78 this$0;
	
	Audioplayer_1617739885_d683968b78$19(Audioplayer_1617739885_d683968b78 activity) {
		this.this$0 = activity;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
