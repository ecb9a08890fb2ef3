/*
 * Receives the result of a lookup started for one AudioItem and passes it, together with that
 * item, to the outer Audioplayer_1617782621_58af29bc6e through access$2900.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617782621_58af29bc6e$16 implements com.LorroNia.baibuli.LookupCallbacks.LoadListener {

	final com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e outer;

	final com.LorroNia.baibuli.AudioItem item;

	Audioplayer_1617782621_58af29bc6e$16(com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e outer, com.LorroNia.baibuli.AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoadResult(com.LorroNia.baibuli.LoadResult result) {
		com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e.access$2900(outer, item, result);
	}

	@Override
	public final void onError(String errorResponse, int errorCode) {
		// Only error codes -3 and -1 store the response in outer.lookupError; every other code is
		// dropped without trace.
		if (errorCode == -3 || errorCode == -1) {
			outer.lookupError = errorResponse;
		}
	}
}
