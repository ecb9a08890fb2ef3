package com.LorroNia.baibuli;

/**
 * Listener for the lookup results of an audio item.
 */

final class Audioplayer_1617637621_f92f19006b$16 implements LookupCallbacks.LoadListener {

	final Audioplayer_1617637621_f92f19006b owner;

	/**
	 * The audio item being loaded.
	 */
	final AudioItem item;

	Audioplayer_1617637621_f92f19006b$16(Audioplayer_1617637621_f92f19006b owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		// The item is passed along so the owner knows which lookup produced the result.
		owner.handleLookupResult(item, result);
	}

	@Override
	public final void onError(String message, int error) {
		// Only these error codes keep the message
		if (error == -3 || error == -1) {
			owner.lastErrorMessage = message;
		}
	}
}
