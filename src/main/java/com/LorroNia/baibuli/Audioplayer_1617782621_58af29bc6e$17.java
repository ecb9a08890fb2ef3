/*
 * Fills the outer activity's track-info fields once track details arrive, then shows dialog 2
 * after removing dialog 3.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617782621_58af29bc6e$17 implements com.LorroNia.baibuli.TrackInfoCallback {

	final com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e outer;

	final com.LorroNia.baibuli.AudioItem item;

	Audioplayer_1617782621_58af29bc6e$17(com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e outer, com.LorroNia.baibuli.AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(com.LorroNia.baibuli.TrackInfo trackInfo) {
		outer.removeDialog(3);
		com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e.access$4500(outer);
		outer.infoTitle = item.title;
		// A null trackInfo blanks artist, album and genre rather than leaving values from an
		// earlier track. The comment is blanked in every case, and the title and description come
		// from the item.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e.access$4300(outer);
		// infoReady is set only after every field is filled, and before dialog 2 is shown.
		outer.infoReady = true;
		com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e.access$4700(outer);
		outer.showDialog(2);
	}
}
