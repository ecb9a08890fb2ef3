/*
 * Passes a track-load result for one audio item to the owning activity's onTrackLoaded and copies
 * the reported filename into the activity's lastFilename for two status codes.
 */
package com.LorroNia.baibuli;

final class AudioplayerActivity$16 implements TrackLoader.ResultListener {
	final AudioplayerActivity owner;
	final AudioItem item;
	
	AudioplayerActivity$16(AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem) {
		owner = paramAudioplayerActivity;
		item = paramAudioItem;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		// The captured item is passed along so the activity knows which item this result belongs
		// to.
		owner.onTrackLoaded(item, result);
	}
	
	@Override
	public final void onStatus(String filename, int status) {
		// Remember the filename for status codes -3 and -1
		if (status == -3 || status == -1) {
			owner.lastFilename = filename;
		}
	}
}
