/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the player as the Context.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617781697_449da30a24$19 implements Runnable
{
	final Audioplayer_1617781697_449da30a24 audioplayer;
	
	Audioplayer_1617781697_449da30a24$19(Audioplayer_1617781697_449da30a24 audioplayer)
	{
		this.audioplayer = audioplayer;
	}
	
		@Override
		public final void run()
		{
			audioplayer.removeDialog(3);
			Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	
}
