/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained,
 * using the owner as the context.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

	final class Audioplayer_1617713530_5d93f6832d$19 implements Runnable
	{
		final com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d owner;
		
		Audioplayer_1617713530_5d93f6832d$19(final com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d owner)
		{
			this.owner = owner;
		}
		
		@Override
		public final void run()
		{
			owner.removeDialog(3);
			Toast
				.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
		}
	}
