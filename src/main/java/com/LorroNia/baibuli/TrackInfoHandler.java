package com.LorroNia.baibuli;

/**
 * Callback for a track info request: it removes dialog 3, stops the request, fills the activity's
 * info fields from the item and the result, then refreshes and shows dialog 2.
 */
final class TrackInfoHandler implements TrackInfoCallback {
	final Audioplayer_1617639827_b83753a46e activity;
	final AudioItem audioItem;
	
	TrackInfoHandler(Audioplayer_1617639827_b83753a46e activity2, AudioItem item) {
		activity = activity2;
		audioItem = item;
	}

	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopTrackInfoRequest();
		activity.infoTitle = audioItem.title;
		// A null result blanks artist, album and year so that the previous track's values are not
		// shown.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoDescription = audioItem.description;
		activity.updateTrackInfo();
		activity.trackInfoShowing = true;
		activity.resetTrackInfoDialog();
		activity.showDialog(2);
	}
}
