/*
 * Refreshes the player's track display from the item alone. It removes dialog 3, clears and
 * refreshes the views, sets title and description from the item and blanks the other info fields.
 * It then resets the track state, marks the info ready and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class RefreshTrackRunnable implements Runnable {
	final Audioplayer_1617784030_63be166f92 audioplayer;
	final AudioItem item;

	RefreshTrackRunnable(final Audioplayer_1617784030_63be166f92 player, final AudioItem audioItem) {
		this.audioplayer = player;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.audioplayer.removeDialog(3);
		Audioplayer_1617784030_63be166f92.clearTrackDisplay(this.audioplayer);
		Audioplayer_1617784030_63be166f92.refreshTrackViews(this.audioplayer);
		this.audioplayer.infoTitle = this.item.title;
		this.audioplayer.infoArtist = "";
		this.audioplayer.infoAlbum = "";
		this.audioplayer.infoGenre = "";
		this.audioplayer.infoComment = "";
		this.audioplayer.infoDescription = this.item.description;
		Audioplayer_1617784030_63be166f92.resetTrackState(this.audioplayer);
		this.audioplayer.trackInfoReady = true;
		this.audioplayer.showDialog(2);
	}
}
