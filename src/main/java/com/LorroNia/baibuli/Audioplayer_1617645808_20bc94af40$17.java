/*
 * Callback that removes dialog 3 when track info arrives, fills the player's info fields from the
 * item and the returned info, and then shows dialog 2. When trackInfo is null, artist, album and
 * genre are left empty.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617645808_20bc94af40$17 implements TrackInfoCallback {
	final Audioplayer_1617645808_20bc94af40 audioplayer;
	final AudioItem audioItem;

	Audioplayer_1617645808_20bc94af40$17(
			final Audioplayer_1617645808_20bc94af40 audioplayer,
			final AudioItem item) {
		this.audioplayer = audioplayer;
		this.audioItem = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		audioplayer.removeDialog(3);
		Audioplayer_1617645808_20bc94af40.access$4500(audioplayer);
		audioplayer.infoTitle = audioItem.title;
		if (trackInfo != null) {
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoGenre = trackInfo.genre;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = "";
		}
		// The comment field is cleared on both paths.
		audioplayer.infoComment = "";
		audioplayer.infoDescription = audioItem.description;
		Audioplayer_1617645808_20bc94af40.access$4300(audioplayer);
		// Set only after every info field is filled, before access$4700 and showDialog(2) run.
		audioplayer.infoRequested = true;
		Audioplayer_1617645808_20bc94af40.access$4700(audioplayer);
		audioplayer.showDialog(2);
	}
}
