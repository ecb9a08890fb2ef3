/*
 * Receives the track info for one audio item and fills the activity's display fields from the item
 * and the track before showing dialog 2, after first removing dialog 3.
 */
package com.LorroNia.baibuli;

// *************************************************************************
// Callback receiving the track info of an audio item
// *************************************************************************
final class Audioplayer_1617783044_c6eb067884$17 implements TrackInfoCallback
{
	Audioplayer_1617783044_c6eb067884$17(Audioplayer_1617783044_c6eb067884 activity, AudioItem aItem)
    {
		this.activity = activity;
		this.item = aItem;
    }

	final Audioplayer_1617783044_c6eb067884 activity;
	final AudioItem item;
	
	// *********************************************************************
	// Receiving track info
	// *********************************************************************
	@Override
	public final void onTrackInfo(TrackInfo track)
	{
	       activity.removeDialog(3);
	       Audioplayer_1617783044_c6eb067884.access$4500(activity);
	       activity.itemTitle = item.title;
	       // A null track leaves artist, album and year as empty strings rather than null, so the
	       // same dialog can still be shown.
	       if (track != null)
	       {
	    	   activity.trackArtist = track.artist;
	           activity.trackAlbum = track.album;
	           activity.trackYear = track.year;
	       }
	       else
	       {
	    	   activity.trackArtist = "";
	           activity.trackAlbum = "";
	           activity.trackYear = "";
	       }
	       // The comment is cleared on every call, and the track's data never fills it.
	       activity.trackComment = "";
	       activity.itemLocation = item.location;
	       Audioplayer_1617783044_c6eb067884.access$4300(activity);
	       // The flag is set only after every field above has been filled.
	       activity.showingItemDialog = true;
	       Audioplayer_1617783044_c6eb067884.access$4700(activity);
	       activity.showDialog(2);
	}
}
