/*
 * Handles the result of a track info lookup by removing dialog 3, filling the outer object's track
 * fields from the item and the info, marking the track as starting and then showing dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617737565_e4eafedec4$17 implements TrackInfoCallback {
	final Audioplayer_1617737565_e4eafedec4 outer;
	final AudioItem item;
	
	Audioplayer_1617737565_e4eafedec4$17(Audioplayer_1617737565_e4eafedec4 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override  
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1617737565_e4eafedec4.access$4500(outer);
		outer.trackTitle = item.title;
		
		
		// A null trackInfo clears artist, album and genre to empty strings; the title and
		// description always come from the item.
		if (null!=trackInfo) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		
		outer.trackComment = "";
		outer.trackDescription = item.description;
		
		Audioplayer_1617737565_e4eafedec4.access$4300(outer);
		
		outer.trackStarting = true;
		
		Audioplayer_1617737565_e4eafedec4.access$4700(outer);
		outer.showDialog(2);

    }
}
