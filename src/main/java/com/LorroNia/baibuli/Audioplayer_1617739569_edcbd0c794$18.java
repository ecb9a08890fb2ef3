/*
 * Runnable that shows the info dialog with only the item's title and path, clearing artist, album,
 * genre and comment.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617739569_edcbd0c794$18
		implements Runnable {
	final Audioplayer_1617739569_edcbd0c794 this$0;
	final AudioItem paramAudioItem;
	
	Audioplayer_1617739569_edcbd0c794$18(final Audioplayer_1617739569_edcbd0c794 activity, final AudioItem item) {
		this.this$0 = activity;
		this.paramAudioItem = item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1617739569_edcbd0c794.access$4500(this.this$0);
		// Gives the same fields as the null-track-info case of the callback, but here access$4700
		// runs before the fields are set instead of after showingTrackInfo.
		Audioplayer_1617739569_edcbd0c794.access$4700(this.this$0);
		this.this$0.infoTitle = paramAudioItem.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoPath = paramAudioItem.path;
		Audioplayer_1617739569_edcbd0c794.access$4300(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
