/*
 * Track-info listener for one AudioItem. It removes dialog 3 and installs the player's main
 * handler. It then fills the player's track fields: title and path come from the item, and artist,
 * album and genre come from trackInfo, or are empty strings when trackInfo is null. Finally it
 * checks storage, marks the info ready, loads prefs and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617781697_449da30a24$17 implements TrackInfoListener
{
	final Audioplayer_1617781697_449da30a24 audioplayer;
	final AudioItem item;
	
	Audioplayer_1617781697_449da30a24$17(Audioplayer_1617781697_449da30a24 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			audioplayer.removeDialog(3);
			audioplayer.installMainHandler();
			audioplayer.trackTitle = item.title;
			if (trackInfo != null)
			{
				audioplayer.trackArtist = trackInfo.artist;
				audioplayer.trackAlbum = trackInfo.album;
				audioplayer.trackGenre = trackInfo.genre;
			}
			else
			{
				audioplayer.trackArtist = "";
				audioplayer.trackAlbum = "";
				audioplayer.trackGenre = "";
			}
			audioplayer.trackComment = "";
			audioplayer.trackPath = item.path;
			audioplayer.checkStorage();
			// Set only after every track field is filled, so code that checks this flag sees
			// complete values.
			audioplayer.trackInfoReady = true;
			audioplayer.loadPrefs();
			audioplayer.showDialog(2);
		}
	
}
