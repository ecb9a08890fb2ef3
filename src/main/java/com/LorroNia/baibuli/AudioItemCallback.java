/*
 * Passes the outcome of loading one AudioItem back to the player that asked for it. Results are
 * forwarded together with the item, and some error codes are recorded on the player.
 */
package com.LorroNia.baibuli;

final class AudioItemCallback implements AudioLoader.LoadListener {

	private final Audioplayer_1617783403_4a15497965 caller;
	private final AudioItem item;

	AudioItemCallback(Audioplayer_1617783403_4a15497965 caller, AudioItem item) {
		this.caller = caller;
		this.item = item;
	}

	@Override
	public final void onLoadResult(LoadResult result) {
		Audioplayer_1617783403_4a15497965.access$2900(caller, item, result);
	}

	@Override
	public final void onLoadError(String error, int errorcode) {
		// Codes -3 and -1 store the message in lastLoadError (-3 falls through to the -1
		// assignment); -2, -4 and any other code leave it unchanged.
		switch (errorcode)
        {
            case -3:
                caller.lastLoadError = error;
            case -1:
                caller.lastLoadError = error;
            case -2:
            case -4:
                break;
            default:
                break;
        }
	}
}
