/*
 * Track-info callback for one AudioItem: it closes dialog 3, fills the owner's track fields from
 * the returned TrackInfo, or blanks them when it is null, and then opens dialog 2. Path and title
 * always come from the item, not from the TrackInfo.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783597_38719d40e0$17 implements TrackInfoCallback {

	private final AudioItem item;
	/*synthetic*/ final Audioplayer_1617783597_38719d40e0 owner;

    Audioplayer_1617783597_38719d40e0$17(Audioplayer_1617783597_38719d40e0 owner, final AudioItem item) {
		this.owner=owner;
		this.item=item;
	}

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

    	// Dialog 3 is closed before the fields change and dialog 2 opens.
    	owner.removeDialog(3);
    	
    	Audioplayer_1617783597_38719d40e0.access$4500(owner);
    	owner.trackPath = item.path;

    	// A null TrackInfo still opens the dialog, with empty artist, album and number overwriting
    	// the previous track's values.
    	if (trackInfo!=null) {
	    	owner.trackArtist = trackInfo.artist;
	    	owner.trackAlbum = trackInfo.album;
	    	owner.trackNumber = trackInfo.trackNumber;
    	} else {
    		owner.trackArtist = "";
    		owner.trackAlbum = "";
    		owner.trackNumber = "";
    	}
    	owner.trackDetails = "";
    	owner.trackTitle = item.title;

    	Audioplayer_1617783597_38719d40e0.access$4300(owner);
    	owner.trackInfoShown=true;
    	Audioplayer_1617783597_38719d40e0.access$4700(owner);
    	owner.showDialog(2);
    }
}
