/*
 * Runnable that removes dialog 3 from the activity and shows a toast saying the track info could
 * not be fetched.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audioplayer_1617639827_b83753a46e activity;
	
	TrackInfoErrorToast(Audioplayer_1617639827_b83753a46e activity2) {
		activity = activity2;
	}

	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
