/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617739569_edcbd0c794$19
		implements Runnable {
	final Audioplayer_1617739569_edcbd0c794 this$0;
	
	Audioplayer_1617739569_edcbd0c794$19(final Audioplayer_1617739569_edcbd0c794 activity) {
		this.this$0 = activity;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
