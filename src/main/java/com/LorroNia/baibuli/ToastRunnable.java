/*
 * Removes dialog 3 from the owner and shows a long toast saying that track info could not be
 * obtained.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
	private final Audioplayer_1617638294_5b0f450849 owner;
	
	ToastRunnable(Audioplayer_1617638294_5b0f450849 owner) { 
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() { 
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}

// ToastRunnable
