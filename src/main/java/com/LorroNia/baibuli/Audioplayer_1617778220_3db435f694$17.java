/*
 * Track-info callback: it removes dialog 3 and fills the player's info fields from the item and
 * the returned TrackInfo. It then sets trackInfoReady and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617778220_3db435f694$17 implements TrackInfoCallback {
	Audioplayer_1617778220_3db435f694$17(final Audioplayer_1617778220_3db435f694 paramAudioplayer, final AudioItem paramAudioItem) {
		audioplayer = paramAudioplayer;
		item = paramAudioItem;
	}
	
	@Override public final void onTrackInfo(TrackInfo paramTrackInfo) {
		audioplayer.removeDialog(3);
		Audioplayer_1617778220_3db435f694.access$4500(audioplayer);
		audioplayer.infoTitle = item.title;
		// With no TrackInfo, artist, album and year become empty strings, and the dialog still
		// opens with the item's title and path.
		if (paramTrackInfo != null) {
			audioplayer.infoArtist = paramTrackInfo.artist;
			audioplayer.infoAlbum = paramTrackInfo.album;
			audioplayer.infoYear = paramTrackInfo.year;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoPath = item.path;
		Audioplayer_1617778220_3db435f694.access$4300(audioplayer);
		audioplayer.trackInfoReady = true;
		Audioplayer_1617778220_3db435f694.access$4700(audioplayer);
		audioplayer.showDialog(2);
	}
	
	final Audioplayer_1617778220_3db435f694 audioplayer;
	final AudioItem item;
}
