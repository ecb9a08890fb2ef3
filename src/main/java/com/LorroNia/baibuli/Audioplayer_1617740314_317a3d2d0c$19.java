/*
 * Dismisses dialog 3 on the outer player and shows a toast saying track info could not be
 * obtained.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617740314_317a3d2d0c$19 implements Runnable
{
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Audioplayer_1617740314_317a3d2d0c outer;
	
	Audioplayer_1617740314_317a3d2d0c$19(Audioplayer_1617740314_317a3d2d0c audioplayer_1617740314_317a3d2d0c1)
	{
		super();
		outer = audioplayer_1617740314_317a3d2d0c1;
	}
}
