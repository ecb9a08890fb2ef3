/*
 * Handles fetched track info for one item: it closes dialog 3, ends the pending request, fills the
 * owner's track fields from the item and the info, applies them and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class AudioItemTrackInfoListener implements TrackInfoListener {
	final Audioplayer_1617782944_601bf21c18 owner;
	final AudioItem item;

	AudioItemTrackInfoListener(Audioplayer_1617782944_601bf21c18 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.finishTrackInfoRequest();
		this.owner.trackTitle = this.item.title;
		// A null info still opens the dialog, with artist, album and genre left blank.
		if (info != null) {
			this.owner.trackArtist = info.artist;
			this.owner.trackAlbum = info.album;
			this.owner.trackGenre = info.genre;
		}
		else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackGenre = "";
		}
		this.owner.trackComment = "";
		this.owner.trackDescription = this.item.description;
		this.owner.applyTrackInfo();
		this.owner.trackInfoLoaded = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
	}
}
