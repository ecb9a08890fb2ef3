/*
 * Load listener bound to one activity and one audio item: a finished load is passed with that item
 * to access$2900, and status messages are kept only for two codes.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617739569_edcbd0c794$16
		implements LookupCallbacks.LoadListener {
	final Audioplayer_1617739569_edcbd0c794 this$0;
	final AudioItem paramAudioItem;
	
	Audioplayer_1617739569_edcbd0c794$16(final Audioplayer_1617739569_edcbd0c794 activity, final AudioItem item) {
		this.this$0 = activity;
		this.paramAudioItem = item;
	}
	
	@Override
	public final void onLoaded(final LoadResult paramLoadResult) {
		Audioplayer_1617739569_edcbd0c794.access$2900(this.this$0, this.paramAudioItem, paramLoadResult);
	}
	
	@Override
	public final void onStatus(final String paramString, final int paramInt) {
		// Only status codes -3 and -1 keep their message
		if ((paramInt == -3) || (paramInt == -1)) {
			// Any other code is ignored and leaves the previous statusMessage in place.
			this.this$0.statusMessage = paramString;
			return;
		}
	}
}
