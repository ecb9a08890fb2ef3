package com.LorroNia.baibuli;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1617783597_38719d40e0$19 implements Runnable {

	/*synthetic*/ final Audioplayer_1617783597_38719d40e0 owner;

	Audioplayer_1617783597_38719d40e0$19(Audioplayer_1617783597_38719d40e0 owner) {
		this.owner=owner;
	}

    @Override
    public final void run() {
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
