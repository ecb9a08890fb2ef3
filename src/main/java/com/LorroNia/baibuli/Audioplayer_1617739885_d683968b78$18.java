/*
 * Runnable that shows one item's details without fetched info: title and description come from the
 * item, every other field is blank, and dialog 2 replaces dialog 3.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617739885_d683968b78$18 implements Runnable {
	final Audioplayer_1617739885_d683968b78 this$0;
	final AudioItem val$item;
	
	Audioplayer_1617739885_d683968b78$18(Audioplayer_1617739885_d683968b78 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoTimeout();
		// Called before showingTrackDetails is set, so updateControls here still sees the earlier
		// value.
		this.this$0.updateControls();
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$item.description;
		this.this$0.updateTrackDetails();
		this.this$0.showingTrackDetails = true;
		this.this$0.showDialog(2);
	}
}
