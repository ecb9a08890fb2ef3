/*
 * Closes dialog 3 on the outer activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class UnableToLoadTrackInfoRunnable implements Runnable {
	final Audioplayer_1617783175_d57ddbcb4c outer;
	
    UnableToLoadTrackInfoRunnable(Audioplayer_1617783175_d57ddbcb4c outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		
       // The outer activity serves as the toast's Context.
       Toast.makeText(outer, R.string.unable_to_get_track_info,
                             Toast.LENGTH_LONG).show();
	}

}
