/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1617782944_601bf21c18 owner;

	TrackInfoErrorRunnable(Audioplayer_1617782944_601bf21c18 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
    	Toast toast = Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    	toast.show();
	}
}
