package com.LorroNia.baibuli;

/**
 * Shows the track info of an audio item without further track details.
 */
final class Audioplayer_1617637621_f92f19006b$18 implements Runnable {

	final Audioplayer_1617637621_f92f19006b owner;

	/**
	 * The audio item.
	 */
	final AudioItem item;

	Audioplayer_1617637621_f92f19006b$18(Audioplayer_1617637621_f92f19006b owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Every detail field is blanked; only the name and location come from the item.
		// browsingToPlaying runs before the fields are set.
		owner.removeDialog(3);
		owner.cancelBrowsingToPlaying();
		owner.browsingToPlaying();
		owner.trackName = item.name;
		owner.trackTitle = "";
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackComment = "";
		owner.trackLocation = item.location;
		owner.refreshTrackInfo();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
