/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast, with the outer
 * object as the context.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617737565_e4eafedec4$19 implements Runnable {
	final Audioplayer_1617737565_e4eafedec4 outer;
	
	Audioplayer_1617737565_e4eafedec4$19(Audioplayer_1617737565_e4eafedec4 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer
				, R.string.unable_to_get_track_info
	    		, Toast.LENGTH_LONG
	    		).show();
	}
}
