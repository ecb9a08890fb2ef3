/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the outer
 * activity.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617783929_acade3e8af$19 implements Runnable {
	final Audioplayer_1617783929_acade3e8af this$0;
	Audioplayer_1617783929_acade3e8af$19(final Audioplayer_1617783929_acade3e8af this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);			
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
