/*
 * Fills the outer class's info fields from the captured AudioItem and a TrackInfo result, then
 * marks track info loaded and shows dialog 2 after removing dialog 3.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783929_acade3e8af$17 implements TrackInfoListener {
	final Audioplayer_1617783929_acade3e8af outer;
	final AudioItem item;
	Audioplayer_1617783929_acade3e8af$17(final Audioplayer_1617783929_acade3e8af outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1617783929_acade3e8af.access$4500(outer);
		outer.infoTitle = item.title;
		// A null TrackInfo still leads to the dialog, with artist, album and genre set to empty
		// strings.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}			
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1617783929_acade3e8af.access$4300(outer);
		outer.trackInfoLoaded = true;
		Audioplayer_1617783929_acade3e8af.access$4700(outer);
		outer.showDialog(2);					
	}
}
