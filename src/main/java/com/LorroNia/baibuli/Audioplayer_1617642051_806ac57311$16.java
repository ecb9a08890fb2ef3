/*
 * Passes a lookup result for one AudioItem, together with that item, back to the owning player
 * through a static helper.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617642051_806ac57311$16 implements LookupCallbacks.LoadListener {
	final Audioplayer_1617642051_806ac57311 owner;
	final AudioItem item;

	Audioplayer_1617642051_806ac57311$16(Audioplayer_1617642051_806ac57311 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LookupResult result) {
		Audioplayer_1617642051_806ac57311.access$2900(owner, item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Other error codes are dropped, leaving the owner's errorMessage as it was.
		if (errorCode == -3 || errorCode == -1) {
			owner.errorMessage = message;
		}
	}
}
