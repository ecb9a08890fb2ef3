/*
 * Callback that shows the track-info dialog for one audio item once details arrive: it closes
 * dialog 3, keeps the audio controller visible, fills the owner's info fields from the item and
 * the returned details, and then opens dialog 2. The fields are set before showDialog so the
 * dialog reads current values.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617713530_5d93f6832d$17 implements TrackInfoCallback
	{
	    final com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d owner;
		final AudioItem audioItem;
	    
	    Audioplayer_1617713530_5d93f6832d$17(final com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d owner,
	    	final AudioItem audioItem)
	    {
	    	this.owner = owner;
	    	this.audioItem = audioItem;
	    }

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			owner.removeDialog(3);
			owner.makeAudioControllerStayVisible();
			owner.infoTitle = audioItem.title;
			// A null result sets artist, album and year to empty strings, so no value from an
			// earlier item remains.
			if (trackInfo != null)
			{
				owner.infoArtist = trackInfo.artist;
				owner.infoAlbum = trackInfo.album;
				owner.infoYear = trackInfo.year;
			}
			else
			{
				owner.infoArtist = "";
				owner.infoAlbum = "";
				owner.infoYear = "";
			}
			owner.infoComment = "";
			owner.infoDescription = audioItem.description;
			owner.refreshPlayControls();
			owner.showingTrackInfo = true;
			owner.setURLTextVisibility();
			owner.showDialog(2);
		}
	}
