/*
 * Closes progress dialog 3 and shows a long toast saying the track info could not be fetched,
 * using the player as the Context.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617783754_e07da2d868$19 implements Runnable
{
	final Audioplayer_1617783754_e07da2d868 audioplayer;

	Audioplayer_1617783754_e07da2d868$19(Audioplayer_1617783754_e07da2d868 audioplayer)
	{
		super();
		this.audioplayer = audioplayer;
	}

	@Override
	public void run()
	{
		audioplayer.removeDialog(3);		// Close progress dialog.
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
