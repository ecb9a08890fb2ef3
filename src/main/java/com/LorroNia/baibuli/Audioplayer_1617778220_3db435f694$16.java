/*
 * Load listener bound to one player and one item. An error with code -3 or -1 stores its message
 * in the player's lookupErrorMessage, and other codes are ignored. A result is handed, together
 * with the item, to the player's static access$2900.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617778220_3db435f694$16 implements LookupCallbacks.LoadListener {
	Audioplayer_1617778220_3db435f694$16(final Audioplayer_1617778220_3db435f694 paramAudioplayer, final AudioItem paramAudioItem) {
		audioplayer = paramAudioplayer;
		item = paramAudioItem;
	}
	
	@Override public final void onError(String paramString, int paramInt) {
		if ((paramInt == -3) || (paramInt == -1)) {
			audioplayer.lookupErrorMessage = paramString;
		}
	}
	
	@Override public final void onResult(LoadResult paramLoadResult) {
		Audioplayer_1617778220_3db435f694.access$2900(audioplayer, item, paramLoadResult);
	}
	
	final Audioplayer_1617778220_3db435f694 audioplayer;
	final AudioItem item;
}
