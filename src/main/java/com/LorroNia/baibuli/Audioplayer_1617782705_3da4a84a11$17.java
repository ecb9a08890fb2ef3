/*
 * A callback that fills the outer object's details fields from the item and the track info it is
 * given, clears the previous dialog, runs access$4500, access$4300 and access$4700, and then shows
 * dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617782705_3da4a84a11$17 implements TrackInfoCallback {
	final Audioplayer_1617782705_3da4a84a11 outer;
	final AudioItem item;
	Audioplayer_1617782705_3da4a84a11$17(Audioplayer_1617782705_3da4a84a11 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1617782705_3da4a84a11.access$4500(outer);
		outer.detailsTitle = item.title;
		if (trackInfo != null) {
			outer.detailsArtist = trackInfo.artist;
			outer.detailsAlbum = trackInfo.album;
			outer.detailsGenre = trackInfo.genre;
		}
		else {
			// Without track info these are blanked, so values left from an earlier item are not
			// shown.
			outer.detailsArtist = "";
			outer.detailsAlbum = "";
			outer.detailsGenre = "";
		}
		outer.detailsExtra = "";
		outer.detailsDescription = item.description;
		Audioplayer_1617782705_3da4a84a11.access$4300(outer);
		outer.detailsRequested = true;

		Audioplayer_1617782705_3da4a84a11.access$4700(outer);

		outer.showDialog(2);
	}
}
