package com.LorroNia.baibuli;

/**
 * Runnable that removes dialog 3, stops the track info request, and shows dialog 2 with only the
 * item's title and description. Artist, album, year and comment are blanked.
 */
final class TrackInfoReset implements Runnable {
	final Audioplayer_1617639827_b83753a46e activity;
	final AudioItem audioItem;
	
	TrackInfoReset(Audioplayer_1617639827_b83753a46e activity2, AudioItem item) {
		activity = activity2;
		audioItem = item;
	}

	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoRequest();
		activity.resetTrackInfoDialog();
		activity.infoTitle = audioItem.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoDescription = audioItem.description;
		activity.updateTrackInfo();
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}
}
