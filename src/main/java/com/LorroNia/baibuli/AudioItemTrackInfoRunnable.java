/*
 * Shows dialog 2 with only the item's title and description: it closes dialog 3, ends the request
 * and prepares the dialog, then sets artist, album, genre and comment to empty strings before
 * applying them.
 */
package com.LorroNia.baibuli;

final class AudioItemTrackInfoRunnable implements Runnable {
	final Audioplayer_1617782944_601bf21c18 owner;
	final AudioItem item;

	AudioItemTrackInfoRunnable(Audioplayer_1617782944_601bf21c18 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.finishTrackInfoRequest();
        this.owner.prepareTrackInfoDialog();
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = ""; 
		this.owner.trackAlbum = "";
		this.owner.trackGenre = "";
		this.owner.trackComment = "";
		this.owner.trackDescription = this.item.description;
		this.owner.applyTrackInfo();
		this.owner.trackInfoLoaded = true;
		this.owner.showDialog(2);
	}
}
