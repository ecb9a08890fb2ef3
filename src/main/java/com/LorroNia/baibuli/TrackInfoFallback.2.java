/*
 * Runnable used when no track info is available: it closes dialog 3, fills the player's track
 * fields from the item's title and location with the rest empty, and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class TrackInfoFallback implements Runnable {

	private final Audioplayer_1617783403_4a15497965 caller;
	private final AudioItem item;

	TrackInfoFallback(Audioplayer_1617783403_4a15497965 caller, AudioItem item) {
		this.caller = caller;
		this.item = item;
	}

	@Override
	public final void run() {
		caller.removeDialog(3);
		Audioplayer_1617783403_4a15497965.access$4500(caller);
		// Unlike TrackInfoCallback, this calls access$4700 before the track fields are filled.
		Audioplayer_1617783403_4a15497965.access$4700(caller);
		caller.trackTitle = item.title;
		caller.trackArtist = "";
		caller.trackAlbum = "";
		caller.trackGenre = "";
		caller.trackComment = "";
		caller.trackLocation = item.location;
		Audioplayer_1617783403_4a15497965.access$4300(caller);
		caller.showingTrackInfo = true;
		caller.showDialog(2);
	}
}
