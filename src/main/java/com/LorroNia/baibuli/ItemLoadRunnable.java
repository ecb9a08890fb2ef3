/*
 * Shows an item's details using only its title and path, replacing dialog 3 with dialog 2 on the
 * outer activity.
 */
package com.LorroNia.baibuli;

final class ItemLoadRunnable implements Runnable {
	final AudioItem item;
	final Audioplayer_1617783175_d57ddbcb4c outer;
	
	ItemLoadRunnable(Audioplayer_1617783175_d57ddbcb4c outer, AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.clearTrackInfo();
		outer.refreshViews();
	       
	    	   outer.trackTitle = item.title;
	       
           // No metadata is read here, so the remaining text fields are set to empty strings.
           outer.trackArtist = "";
           outer.trackAlbum = "";
           outer.trackGenre = "";
           outer.trackComment = "";
           outer.trackPath = item.path;
           
	       outer.fillTrackInfo();
	       outer.mCheckboxLoadtime = true;
           outer.showDialog(2);
	}
	
}
