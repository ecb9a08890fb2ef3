/*
 * Runnable that fills the player's info fields with only the item's title and path, leaving the
 * other fields blank, and then shows dialog 2. Unlike the TrackInfo callback, it calls access$4700
 * before the fields are set.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617778220_3db435f694$18 implements Runnable {
	Audioplayer_1617778220_3db435f694$18(final Audioplayer_1617778220_3db435f694 paramAudioplayer, final AudioItem paramAudioItem) {
		audioplayer = paramAudioplayer;
		item = paramAudioItem;
	}
	
	@Override public final void run() {
		audioplayer.removeDialog(3);
		Audioplayer_1617778220_3db435f694.access$4500(audioplayer);
		Audioplayer_1617778220_3db435f694.access$4700(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;
		Audioplayer_1617778220_3db435f694.access$4300(audioplayer);
		audioplayer.trackInfoReady = true;
		audioplayer.showDialog(2);
	}
	
	final Audioplayer_1617778220_3db435f694 audioplayer;
	final AudioItem item;
}
