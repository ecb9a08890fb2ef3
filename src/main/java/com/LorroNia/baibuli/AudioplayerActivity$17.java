/*
 * Receives track info for one audio item and copies it into the activity's track fields, using
 * empty strings when the info is null. The item's source and detail are copied as well, the
 * playlist title is cleared, and dialog 2 is shown.
 */
package com.LorroNia.baibuli;

final class AudioplayerActivity$17 implements TrackInfoCallback {
	final AudioplayerActivity owner;
	final AudioItem item;
	
	AudioplayerActivity$17(AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem) {
		owner = paramAudioplayerActivity;
		item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.checkContentRepoIDs();
		owner.trackSource = item.source;
		if (info != null) {
			owner.trackTitle = info.title;
			owner.trackSubtitle = info.subtitle;
			owner.trackSummary = info.summary;
		} else {
			owner.trackTitle = "";
			owner.trackSubtitle = "";
			owner.trackSummary = "";
		}
		owner.playlistTitle = "";
		owner.trackDetail = item.detail;
		// Runs only after every track field above has been set, so it reads the new values.
		owner.applyTrackDetails();
		owner.trackInfoShown = true;
		owner.HasMediaTrackChanged();
		owner.showDialog(2);
	}
}
