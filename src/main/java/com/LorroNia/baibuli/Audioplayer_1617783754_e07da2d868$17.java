/*
 * Callback for a track-info lookup. It closes progress dialog 3, releases the wake lock and fills
 * the player's info fields from the item and the returned TrackInfo, then refreshes and shows
 * dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783754_e07da2d868$17 implements TrackInfoCallback
{
	final Audioplayer_1617783754_e07da2d868 audioplayer;
	final AudioItem item;

	Audioplayer_1617783754_e07da2d868$17(Audioplayer_1617783754_e07da2d868 audioplayer,
                       AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo)
	{
		audioplayer.removeDialog(3);		// Close progress dialog.
		audioplayer.releaseWakeLock();

		audioplayer.infoTitle = item.title;
		if (trackInfo != null)
		{
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoYear = trackInfo.year;
		}
		else
		{
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;

		// The dialog is refreshed before showDialog, so it opens with the new values already in
		// place.
		audioplayer.updateInfoDialog();
		audioplayer.infoShown = true;
		audioplayer.stopProgressUpdates();
		audioplayer.showDialog(2);		// Show track info dialog.
	}
}
