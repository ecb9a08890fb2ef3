/*
 * Handles a failed track info lookup by removing dialog 3 and showing an error message, without
 * opening the item dialog.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

// *************************************************************************
// Runs when the track info could not be retrieved
// *************************************************************************
final class Audioplayer_1617783044_c6eb067884$19 implements Runnable
{
	  Audioplayer_1617783044_c6eb067884$19(Audioplayer_1617783044_c6eb067884 activity)
	  {
	    this.activity = activity;
	  }
	  
	  final Audioplayer_1617783044_c6eb067884 activity;

	  @Override
	  public final void run()
	  {
		activity.removeDialog(3);
		// The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	  }
}
