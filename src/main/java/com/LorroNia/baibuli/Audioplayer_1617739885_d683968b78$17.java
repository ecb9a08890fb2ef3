/*
 * Track-info callback for one item: it closes dialog 3, cancels the timeout, fills the activity's
 * track fields and shows the details in dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617739885_d683968b78$17 implements TrackInfoCallback {
	final Audioplayer_1617739885_d683968b78 this$0;
	final AudioItem val$item;
	
	Audioplayer_1617739885_d683968b78$17(Audioplayer_1617739885_d683968b78 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoTimeout();
		this.this$0.trackTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackGenre = trackInfo.genre;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$item.description;
		this.this$0.updateTrackDetails();
		this.this$0.showingTrackDetails = true;
		this.this$0.updateControls();
		this.this$0.showDialog(2);
	}
}
