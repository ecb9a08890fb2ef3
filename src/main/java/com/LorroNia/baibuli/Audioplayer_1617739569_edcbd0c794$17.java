/*
 * Track info callback for one audio item: it removes dialog 3, fills the activity's info fields
 * and then shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617739569_edcbd0c794$17
		implements TrackInfoCallback {
	final Audioplayer_1617739569_edcbd0c794 this$0;
	final AudioItem paramAudioItem;
	
	Audioplayer_1617739569_edcbd0c794$17(final Audioplayer_1617739569_edcbd0c794 activity, final AudioItem item) {
		this.this$0 = activity;
		this.paramAudioItem = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo paramTrackInfo) {
		this.this$0.removeDialog(3);
		Audioplayer_1617739569_edcbd0c794.access$4500(this.this$0);
		// Title and path always come from the audio item, and the comment is always empty; artist,
		// album and genre come from the track info when it is present, and are empty strings
		// otherwise.
		if (paramTrackInfo != null) {
			this.this$0.infoTitle = paramAudioItem.title;
			this.this$0.infoArtist = paramTrackInfo.artist;
			this.this$0.infoAlbum = paramTrackInfo.album;
			this.this$0.infoGenre = paramTrackInfo.genre;
			this.this$0.infoComment = "";
			this.this$0.infoPath = paramAudioItem.path;
		}
		else {
			this.this$0.infoTitle = paramAudioItem.title;
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
			this.this$0.infoComment = "";
			this.this$0.infoPath = paramAudioItem.path;
		}

		// The fields are filled before showingTrackInfo is set and dialog 2 is shown, so they are
		// in place by then.
		Audioplayer_1617739569_edcbd0c794.access$4300(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audioplayer_1617739569_edcbd0c794.access$4700(this.this$0);
		this.this$0.showDialog(2);
	}
}
