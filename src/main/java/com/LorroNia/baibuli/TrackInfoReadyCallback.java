/*
 * Receives track info and writes it into the player. Title and description come from the item, and
 * artist, album and genre from the info. The player then resets its track state, marks the info
 * ready, refreshes its views and shows dialog 2 after removing dialog 3.
 */
package com.LorroNia.baibuli;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audioplayer_1617784030_63be166f92 audioplayer;
	final AudioItem item;

	TrackInfoReadyCallback(final Audioplayer_1617784030_63be166f92 player, final AudioItem audioItem) {
		this.audioplayer = player;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audioplayer.removeDialog(3);
		Audioplayer_1617784030_63be166f92.clearTrackDisplay(this.audioplayer);
		this.audioplayer.infoTitle = this.item.title;
		// A null info still counts as ready, with artist, album and genre shown as empty strings.
		if (info != null) {
			this.audioplayer.infoArtist = info.artist;
			this.audioplayer.infoAlbum = info.album;
			this.audioplayer.infoGenre = info.genre;
		} else {
			this.audioplayer.infoArtist = "";
			this.audioplayer.infoAlbum = "";
			this.audioplayer.infoGenre = "";
		}
		this.audioplayer.infoComment = "";
		this.audioplayer.infoDescription = this.item.description;
		Audioplayer_1617784030_63be166f92.resetTrackState(this.audioplayer);
		this.audioplayer.trackInfoReady = true;
		Audioplayer_1617784030_63be166f92.refreshTrackViews(this.audioplayer);
		this.audioplayer.showDialog(2);
	}
}
