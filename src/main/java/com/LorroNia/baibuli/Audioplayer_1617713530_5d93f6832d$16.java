/*
 * Listener that ties a cache lookup to one audio item: a successful load hands the result and that
 * item to the owner's handleCacheLoadResult, and a failure may record its message on the owner as
 * lookupErrorMessage.
 */
package com.LorroNia.baibuli;

	final class Audioplayer_1617713530_5d93f6832d$16 implements LookupCallbacks.LoadListener
	{
		final com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d owner;
		final AudioItem audioItem;

		Audioplayer_1617713530_5d93f6832d$16(final com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d owner,
			final AudioItem audioItem)
		{
			this.owner = owner;
			this.audioItem = audioItem;
		}
		
		@Override
		public final void onLoaded(final LoadResult loadResult)
		{
			owner.handleCacheLoadResult(audioItem, loadResult);
		}

		@Override
		public final void onFailed(String errorMsg, int requestID)
		{
			// Keep the error message only for these two failure codes.
			switch (requestID)
			{
				// Any other request code leaves the owner's previous message in place.
				case -3:
				case -1:
					owner.lookupErrorMessage = errorMsg;
					break;
			}
		}
	}
