package com.LorroNia.baibuli;

/**
 * Listener for one track load that passes a successful result, with its item, to the activity's
 * onTrackLoaded.
 */
final class TrackLoadListener implements TrackLoader.LoadListener {
	final Audioplayer_1617639827_b83753a46e activity;
	final AudioItem audioItem;
	
	TrackLoadListener(Audioplayer_1617639827_b83753a46e activity2, AudioItem item) {
		activity = activity2;
		audioItem = item;
	}

	public final void onLoaded(LoadResult loadResult) {
		activity.onTrackLoaded(audioItem, loadResult);
	}

	public final void onError(String mediaFilename, int loadError) {
		// Only error codes -3 and -1 record the failed filename on the activity; other codes are
		// ignored.
		if (loadError == -3 || loadError == -1) {
			activity.failedMediaFilename = mediaFilename;
		}
	}
}
