/*
 * Load callback bound to one audio item: a successful result goes to the activity's onTrackLoaded
 * with that item, while an error only records its message on the activity, and other codes are
 * dropped.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617739885_d683968b78$16 implements ResultLoader.LoadListener {
	final Audioplayer_1617739885_d683968b78 this$0;
	final AudioItem val$item;
	
	Audioplayer_1617739885_d683968b78$16(Audioplayer_1617739885_d683968b78 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result) {
		this.this$0.onTrackLoaded(this.val$item, result);
	}
	
	@Override
	public final void onError(String errorMessage, int code) {
		// Only the messages for error codes -3 and -1 are kept.
		if (code == -3 || code == -1) {
			this.this$0.lastErrorMessage = errorMessage;
		}
	}
}
