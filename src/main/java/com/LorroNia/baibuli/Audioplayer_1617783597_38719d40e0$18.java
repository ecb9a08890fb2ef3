package com.LorroNia.baibuli;

/**
 * Runnable that opens dialog 2 for one AudioItem without any track info: it closes dialog 3 and
 * fills the owner's track fields with the item's path and title, leaving all other fields empty.
 */
final class Audioplayer_1617783597_38719d40e0$18 implements Runnable {

	private final AudioItem item;
	/*synthetic*/ final Audioplayer_1617783597_38719d40e0 owner;

	Audioplayer_1617783597_38719d40e0$18(Audioplayer_1617783597_38719d40e0 owner, final AudioItem item) {
		this.owner=owner;
		this.item=item;
	}

	@Override
	public final void run() {
	    owner.removeDialog(3);

	    Audioplayer_1617783597_38719d40e0.access$4500(owner);
	    // Here access$4700 runs before the fields are set, whereas the TrackInfo callback runs it
	    // after trackInfoShown is set.
	    Audioplayer_1617783597_38719d40e0.access$4700(owner);

		owner.trackPath = item.path;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackNumber = "";
        owner.trackDetails = "";
		owner.trackTitle = item.title;

	    Audioplayer_1617783597_38719d40e0.access$4300(owner);
   		owner.trackInfoShown=true;
    	owner.showDialog(2);
	 }
}
