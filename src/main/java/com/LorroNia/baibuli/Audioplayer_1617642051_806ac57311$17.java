/*
 * On receiving track info, closes dialog 3, fills the owner's track fields from the item and the
 * info, then sets showTrackInfo and opens dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617642051_806ac57311$17 implements TrackInfoCallback {
	final Audioplayer_1617642051_806ac57311 owner;
	final AudioItem item;

	Audioplayer_1617642051_806ac57311$17(Audioplayer_1617642051_806ac57311 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audioplayer_1617642051_806ac57311.access$4500(owner);
		owner.trackTitle = item.title;
		// A null info still shows the dialog, with artist, album and genre set to empty strings so
		// values from an earlier track are not shown.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackGenre = info.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackPath = item.path;
		Audioplayer_1617642051_806ac57311.access$4300(owner);
		owner.showTrackInfo = true;
		Audioplayer_1617642051_806ac57311.access$4700(owner);
		owner.showDialog(2);
	}
}
