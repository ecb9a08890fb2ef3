/*
 * Shows looked-up track information for one item: dialog 3 is closed, and the outer activity's
 * track fields are reset, then filled from the item and the result; views are then refreshed and
 * dialog 2 opened.
 */
package com.LorroNia.baibuli;

final class ItemTrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1617783175_d57ddbcb4c outer;
	final AudioItem item;
	
    ItemTrackInfoCallback(Audioplayer_1617783175_d57ddbcb4c outer, AudioItem audioItem) {
    	this.outer = outer;
    	this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	       outer.removeDialog(3);

	       outer.clearTrackInfo();
	       
	       outer.trackTitle = item.title;
	       
           // A null result still opens the dialog, with empty artist, album and genre.
           if (trackInfo != null) {
        	   outer.trackArtist = trackInfo.artist;
        	   outer.trackAlbum = trackInfo.album;
        	   outer.trackGenre = trackInfo.genre;
           } else {
        	   outer.trackArtist = "";
        	   outer.trackAlbum = "";
        	   outer.trackGenre = "";
           }
           outer.trackComment = "";
           outer.trackPath = item.path;
           
	       outer.fillTrackInfo();
	       outer.mCheckboxLoadtime = true;
           outer.refreshViews();
           outer.showDialog(2);
	}

}
