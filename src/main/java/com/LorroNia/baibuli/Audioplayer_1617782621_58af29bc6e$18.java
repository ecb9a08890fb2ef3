/*
 * Removes dialog 3, then shows dialog 2 with only the item's title and description, with artist,
 * album, genre and comment blanked.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617782621_58af29bc6e$18 implements java.lang.Runnable {

	final com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e outer;

	final com.LorroNia.baibuli.AudioItem item;

	Audioplayer_1617782621_58af29bc6e$18(com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e outer, com.LorroNia.baibuli.AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e.access$4500(outer);
		// Unlike the TrackInfoCallback in $17, access$4700 runs here before the fields are filled
		// and before infoReady is set.
		com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e.access$4700(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e.access$4300(outer);
		outer.infoReady = true;
		outer.showDialog(2);
	}
}
