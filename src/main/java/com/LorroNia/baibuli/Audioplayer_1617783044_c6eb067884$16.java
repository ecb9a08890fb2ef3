package com.LorroNia.baibuli;

// *************************************************************************
// Callback for loading an audio item
// *************************************************************************
final class Audioplayer_1617783044_c6eb067884$16 implements TrackLoader.LoadListener
{
	Audioplayer_1617783044_c6eb067884$16(Audioplayer_1617783044_c6eb067884 activity, AudioItem aItem)
    {
		this.activity = activity;
		this.item = aItem;
    }

	final Audioplayer_1617783044_c6eb067884 activity;
	final AudioItem item;
	
	// *********************************************************************
	// Load finished. Hand the result to the activity.
	// *********************************************************************
	@Override
	public final void onLoadResult(LoadResult result)
	{
		// The item is passed along so the result is tied to the item that started the load.
		Audioplayer_1617783044_c6eb067884.access$2900(activity, item, result);
	}
	
	// *********************************************************************
	// Load failed. Keep the message for the error codes -3 and -1.
	// *********************************************************************
	@Override
	public final void onFailure(String message, int responseCode)
	{
		// Only codes -3 and -1 store the message; any other code leaves loadErrorMessage as it was
		// and nothing else happens.
		if ((responseCode == -3) || (responseCode == -1))
		{
			activity.loadErrorMessage = message;
		}
	}
}
