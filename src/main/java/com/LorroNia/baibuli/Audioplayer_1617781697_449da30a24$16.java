/*
 * Result listener for one AudioItem. On a successful load it passes the item and result to the
 * player's showEnhancePrompt. On error codes -3 or -1 it stores the URL in the player's failedUrl,
 * and it ignores every other code.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617781697_449da30a24$16 implements TrackInfoCallbacks.ResultListener
{
	final Audioplayer_1617781697_449da30a24 audioplayer;
	final AudioItem item;
	
	Audioplayer_1617781697_449da30a24$16(Audioplayer_1617781697_449da30a24 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
		@Override
		public final void onLoaded(LoadResult loadResult)
		{
			audioplayer.showEnhancePrompt(item, loadResult);
		}

		@Override
		public final void onError(String url, int responseCode)
		{
			if (responseCode == -3 ||
					responseCode == -1)
			{
				audioplayer.failedUrl = url;
			}
		}
	
}
