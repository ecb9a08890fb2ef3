/*
 * Fills the outer player's track-info fields with only the item's title and path, blanks the
 * others, and swaps dialog 3 for dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617740314_317a3d2d0c$18 implements Runnable
{
	final AudioItem val$item;
	
	Audioplayer_1617740314_317a3d2d0c$18(Audioplayer_1617740314_317a3d2d0c audioplayer_1617740314_317a3d2d0c1, AudioItem audioitem)
	{
		super();
		outer = audioplayer_1617740314_317a3d2d0c1;
		val$item = audioitem;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.beginTrackInfo();
		// Unlike the TrackInfo callback, endTrackInfo runs straight after beginTrackInfo, before
		// any field is assigned.
		outer.endTrackInfo();
		outer.title = val$item.title;
		outer.artist = "";
		outer.album = "";
		outer.year = "";
		outer.lyrics = "";
		outer.path = val$item.path;
		outer.creatediffas();
		outer.infoReady = true;
		outer.showDialog(2);
	}
	
	final Audioplayer_1617740314_317a3d2d0c outer;
}
