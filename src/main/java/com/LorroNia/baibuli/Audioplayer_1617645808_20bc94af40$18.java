/*
 * Runnable that fills the player's info fields from the item alone, leaving artist, album, genre
 * and comment empty, and then shows dialog 2. Unlike the track-info callback, it calls access$4700
 * before filling the fields rather than after.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617645808_20bc94af40$18 implements Runnable {
	final Audioplayer_1617645808_20bc94af40 audioplayer;
	final AudioItem audioItem;

	Audioplayer_1617645808_20bc94af40$18(
			final Audioplayer_1617645808_20bc94af40 audioplayer,
			final AudioItem item) {
		this.audioplayer = audioplayer;
		this.audioItem = item;
	}

	@Override
	public void run() {
		audioplayer.removeDialog(3);
		Audioplayer_1617645808_20bc94af40.access$4500(audioplayer);
		Audioplayer_1617645808_20bc94af40.access$4700(audioplayer);
		audioplayer.infoTitle = audioItem.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoComment = "";
		audioplayer.infoDescription = audioItem.description;
		Audioplayer_1617645808_20bc94af40.access$4300(audioplayer);
		audioplayer.infoRequested = true;
		audioplayer.showDialog(2);
	}
}
