/*
 * Handles the case where no track info exists: removes dialog 3, then shows dialog 2 for the item
 * with only its title and location filled in.
 */
package com.LorroNia.baibuli;

// *************************************************************************
// Runs when no track info is available
// *************************************************************************
final class Audioplayer_1617783044_c6eb067884$18 implements Runnable
{
	Audioplayer_1617783044_c6eb067884$18(Audioplayer_1617783044_c6eb067884 activity, AudioItem aItem)
    {
		this.activity = activity;
		this.item = aItem;
    }

	final Audioplayer_1617783044_c6eb067884 activity;
	final AudioItem item;
	
	// *********************************************************************
	// No track info available
	// *********************************************************************
	@Override
	public final void run()
	{
		activity.removeDialog(3);
	    Audioplayer_1617783044_c6eb067884.access$4500(activity);
	    // Here access$4700 runs before the fields are filled, whereas the track info callback
	    // calls it after setting showingItemDialog.
	    Audioplayer_1617783044_c6eb067884.access$4700(activity);
	    activity.itemTitle = item.title;
	    // All four track fields are set to empty strings, matching the null-track branch of the
	    // track info callback.
	    activity.trackArtist = "";
	    activity.trackAlbum = "";
	    activity.trackYear = "";
	    activity.trackComment = "";
	    activity.itemLocation = item.location;
	    Audioplayer_1617783044_c6eb067884.access$4300(activity);
	    activity.showingItemDialog = true;
	    activity.showDialog(2);
	}

}
