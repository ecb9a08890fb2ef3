/*
 * Fills the owner's track fields from one audio item and its looked-up track info, removing dialog
 * 3 first and showing dialog 2 last; the fields are set before refreshTrackInfo so the refresh
 * sees the new values.
 */
package com.LorroNia.baibuli;

/**
 * Callback that receives the track info of an audio item and shows it.
 */
final class Audioplayer_1617637621_f92f19006b$17 implements TrackInfoCallback {

	final Audioplayer_1617637621_f92f19006b owner;

	/**
	 * The audio item.
	 */
	final AudioItem item;

	Audioplayer_1617637621_f92f19006b$17(Audioplayer_1617637621_f92f19006b owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.cancelBrowsingToPlaying();
		owner.trackName = item.name;
		// A null result still shows the dialog, with the title, artist and album left blank.
		if (null != trackInfo) {
			owner.trackTitle = trackInfo.title;
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
		} else {
			owner.trackTitle = "";
			owner.trackArtist = "";
			owner.trackAlbum = "";
		}
		owner.trackComment = "";
		owner.trackLocation = item.location;
		owner.refreshTrackInfo();
		owner.trackInfoShown = true;
		owner.browsingToPlaying();
		owner.showDialog(2);
	}
}
