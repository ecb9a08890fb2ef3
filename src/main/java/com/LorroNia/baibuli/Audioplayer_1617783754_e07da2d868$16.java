/*
 * Listener bound to one player and one AudioItem. On success it passes the lookup result to
 * fetchTrackInfo for that same item. On error it records searchUrl in errorUrl only for codes -3
 * and -1 and ignores all other codes.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783754_e07da2d868$16 implements LookupCallbacks.LoadListener
{
	final Audioplayer_1617783754_e07da2d868 audioplayer;
	final AudioItem item;

	Audioplayer_1617783754_e07da2d868$16(Audioplayer_1617783754_e07da2d868 audioplayer,
                       AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public void onError(final String searchUrl, final int errorCode)
	{
		if ((errorCode == -3) ||
				(errorCode == -1))
			audioplayer.errorUrl = searchUrl;
	}

	@Override
	public void onLoaded(final LoadResult result)
	{
		audioplayer.fetchTrackInfo(item, result);
	}
}
