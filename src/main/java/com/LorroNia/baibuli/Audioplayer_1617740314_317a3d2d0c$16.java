/*
 * Forwards a lookup result for one AudioItem to the outer player object and records some lookup
 * error messages there.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617740314_317a3d2d0c$16 implements LookupCallbacks.LoadListener
{
	final AudioItem val$item;
	
	Audioplayer_1617740314_317a3d2d0c$16(Audioplayer_1617740314_317a3d2d0c audioplayer_1617740314_317a3d2d0c1, AudioItem audioitem)
	{
		super();
		outer = audioplayer_1617740314_317a3d2d0c1;
		val$item = audioitem;
	}
	
	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		outer.info(val$item, loadresult);
	}
	
	@Override
	public final void onError(String s, int i)
	{
		// Only codes -1 and -3 store the message in errorMessage; -2 and every other code are
		// ignored.
		switch (i)
		{
		case -2:
		default:
			break;
			
		case -3:
		case -1:
			outer.errorMessage = s;
			break;
		}
	}
	
	final Audioplayer_1617740314_317a3d2d0c outer;
}
