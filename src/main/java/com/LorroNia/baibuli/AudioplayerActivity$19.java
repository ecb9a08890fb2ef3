/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity owner;
	
	AudioplayerActivity$19(AudioplayerActivity paramAudioplayerActivity) {
		owner = paramAudioplayerActivity;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
