/*
 * Fills the outer info fields with only the item's title and description, blanks the rest, marks
 * track info loaded and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783929_acade3e8af$18 implements Runnable {
	final Audioplayer_1617783929_acade3e8af outer;
	final AudioItem item;
	Audioplayer_1617783929_acade3e8af$18(final Audioplayer_1617783929_acade3e8af outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1617783929_acade3e8af.access$4500(outer);
		// Here access$4700 runs before the fields are filled and trackInfoLoaded is set, unlike in
		// the TrackInfo listener.
		Audioplayer_1617783929_acade3e8af.access$4700(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";			
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1617783929_acade3e8af.access$4300(outer);
		outer.trackInfoLoaded = true;						
		outer.showDialog(2);					
	}
}
