/*
 * Fills the outer player's track-info fields from a TrackInfo for one AudioItem, then replaces
 * dialog 3 with dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617740314_317a3d2d0c$17 implements TrackInfoCallback
{
	final AudioItem val$item;
	
	Audioplayer_1617740314_317a3d2d0c$17(Audioplayer_1617740314_317a3d2d0c audioplayer_1617740314_317a3d2d0c1, AudioItem audioitem)
	{
		super();
		outer = audioplayer_1617740314_317a3d2d0c1;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.beginTrackInfo();
		outer.title = val$item.title;
		// A null TrackInfo leaves artist, album and year empty; the title and path always come
		// from the item.
		if (trackinfo != null)
		{
			outer.artist = trackinfo.artist;
			outer.album = trackinfo.album;
			outer.year = trackinfo.year;
		} else
		{
			outer.artist = "";
			outer.album = "";
			outer.year = "";
		}
		outer.lyrics = "";
		outer.path = val$item.path;
		outer.creatediffas();
		// The fields, including infoReady, are set between beginTrackInfo and endTrackInfo.
		outer.infoReady = true;
		outer.endTrackInfo();
		outer.showDialog(2);
	}
	
	final Audioplayer_1617740314_317a3d2d0c outer;
}
