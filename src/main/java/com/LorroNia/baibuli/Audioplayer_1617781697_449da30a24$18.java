/*
 * Fallback Runnable for one AudioItem that does the same steps as the track-info listener, but
 * without metadata. Artist, album, genre and comment are empty, and title and path come from the
 * item. Here loadPrefs runs before the fields are filled, not after.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617781697_449da30a24$18 implements Runnable
{
	final Audioplayer_1617781697_449da30a24 audioplayer;
	final AudioItem item;
	
	Audioplayer_1617781697_449da30a24$18(Audioplayer_1617781697_449da30a24 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
		@Override
		public final void run()
		{
			audioplayer.removeDialog(3);
			audioplayer.installMainHandler();
			audioplayer.loadPrefs();
			audioplayer.trackTitle = item.title;
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum = "";
			audioplayer.trackGenre = "";
			audioplayer.trackComment = "";
			audioplayer.trackPath = item.path;
			audioplayer.checkStorage();
			audioplayer.trackInfoReady = true;
			audioplayer.showDialog(2);
		}
	
}
