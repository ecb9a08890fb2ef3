/*
 * Does the same work as the track info callback but has no info to use, so artist, album, genre
 * and comment are set to empty strings.
 */
package com.LorroNia.baibuli;

/** Clears the track metadata and shows the track start dialog. */
final class Audioplayer_1617737565_e4eafedec4$18 implements Runnable {
	final Audioplayer_1617737565_e4eafedec4 outer;
	final AudioItem item;
	
	Audioplayer_1617737565_e4eafedec4$18(Audioplayer_1617737565_e4eafedec4 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1617737565_e4eafedec4.access$4500(outer);
		// Here access$4700 runs before the track fields are set, and trackStarting is set only
		// after it.
		Audioplayer_1617737565_e4eafedec4.access$4700(outer);
		
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		
		Audioplayer_1617737565_e4eafedec4.access$4300(outer);
		
		outer.trackStarting = true;
		outer.showDialog(2);
	}
}
