/*
 * Fills the activity's track fields for one audio item without any track info: title, subtitle,
 * summary and playlist title are emptied, source and detail come from the item, then dialog 2 is
 * shown.
 */
package com.LorroNia.baibuli;

final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity owner;
	final AudioItem item;
	
	AudioplayerActivity$18(AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem) {
		owner = paramAudioplayerActivity;
		item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.checkContentRepoIDs();
		// Unlike the track-info callback, this runs before the fields below are updated.
		owner.HasMediaTrackChanged();
		owner.trackSource = item.source;
		owner.trackTitle = "";
		owner.trackSubtitle = "";
		owner.trackSummary = "";
		owner.playlistTitle = "";
		owner.trackDetail = item.detail;
		owner.applyTrackDetails();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
