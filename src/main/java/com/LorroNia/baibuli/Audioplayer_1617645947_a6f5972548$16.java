/*
 * A lookup listener bound to one audio item, which passes each load result to the player's
 * handleLookupResult. On an error it stores the message in the player's lookupError, but only for
 * error ids -3 and -1; other ids are ignored.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617645947_a6f5972548$16 implements LookupCallbacks.LoadListener
{
	final Audioplayer_1617645947_a6f5972548 audioplayer;
	final AudioItem item;

	Audioplayer_1617645947_a6f5972548$16(Audioplayer_1617645947_a6f5972548 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(LoadResult loadResult)
	{
		this.audioplayer.handleLookupResult(this.item, loadResult);
	}

	@Override
	public final void onError(String message, int errorId)
	{
		if (errorId == -3 || errorId == -1)
		{
			this.audioplayer.lookupError = message;
		}
   	}
}
