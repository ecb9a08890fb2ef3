/*
 * Track-info callback for one AudioItem: it fills the outer object's info fields from the result,
 * or with empty strings when the result is null, sets infoDialogRequested and shows dialog 2 after
 * removing dialog 3.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617699391_150e6eb786$17 implements TrackInfoCallback {

	final AudioItem item;

	final Audioplayer_1617699391_150e6eb786 outer;

	Audioplayer_1617699391_150e6eb786$17(final Audioplayer_1617699391_150e6eb786 outer, final AudioItem val$item) {
		this.outer = outer;
		item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1617699391_150e6eb786.access$4500(outer);
		outer.infoItemTitle = item.title;
		if (trackInfo != null) {
			outer.infoTitle = trackInfo.title;
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
		}
		else {
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		// infoComment is cleared in both cases; the item title and description come from the
		// AudioItem, not from the track info.
		outer.infoComment = "";
		outer.infoItemDescription = item.description;
		Audioplayer_1617699391_150e6eb786.access$4300(outer);
		outer.infoDialogRequested = true;
		Audioplayer_1617699391_150e6eb786.access$4700(outer);
		outer.showDialog(2);
	}
}
