/*
 * Receives the track info looked up for one AudioItem and copies it into the player's track
 * fields, closing dialog 3 before showing dialog 2.
 */
package com.LorroNia.baibuli;

final class TrackInfoCallback implements TrackInfoListener {

	private final Audioplayer_1617783403_4a15497965 caller;
	private final AudioItem item;

	TrackInfoCallback(Audioplayer_1617783403_4a15497965 caller, AudioItem item) {
		this.caller = caller;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		caller.removeDialog(3);
		Audioplayer_1617783403_4a15497965.access$4500(caller);
		caller.trackTitle = item.title;
        // A null result, meaning the file has no info, leaves artist, album and genre empty, so
        // only the title and location come through, both taken from the item.
        if (trackInfo != null) {
            caller.trackArtist = trackInfo.artist;
            caller.trackAlbum = trackInfo.album;
            caller.trackGenre = trackInfo.genre;
        } else {
            caller.trackArtist = "";
			caller.trackAlbum = "";
			caller.trackGenre = "";
        }
		caller.trackComment = "";
		caller.trackLocation = item.location;
		Audioplayer_1617783403_4a15497965.access$4300(caller);
		caller.showingTrackInfo = true;
		Audioplayer_1617783403_4a15497965.access$4700(caller);
		caller.showDialog(2);
	}
}
