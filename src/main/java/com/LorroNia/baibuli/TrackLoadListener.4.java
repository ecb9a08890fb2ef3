/*
 * Connects a track load to the player: a result is passed with its item to applyLoadResult, and an
 * error message is kept only for certain file sizes.
 */
package com.LorroNia.baibuli;

final class TrackLoadListener implements TrackLoader.LoadListener {
	final Audioplayer_1617784030_63be166f92 audioplayer;
	final AudioItem item;

	TrackLoadListener(final Audioplayer_1617784030_63be166f92 player, final AudioItem audioItem) {
		this.audioplayer = player;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audioplayer_1617784030_63be166f92.applyLoadResult(this.audioplayer, this.item, result);
	}

	@Override
	public final void onError(String error, int fileSize) {
		// Any other fileSize value drops the message and leaves lastLoadError unchanged.
		if (fileSize == -3 || fileSize == -1) {
			this.audioplayer.lastLoadError = error;
		}
	}
}
