/*
 * Receives track info for one AudioItem and fills the owner's display fields from it, then
 * replaces dialog 3 with dialog 2. With null info, artist, album and genre are left empty; year is
 * always cleared.
 */
package com.LorroNia.baibuli;

final class InfoCallback implements TrackInfoCallback {
	private final Audioplayer_1617638294_5b0f450849 owner;
	private final AudioItem item;
	
	
	InfoCallback(Audioplayer_1617638294_5b0f450849 owner, AudioItem item) { 
		super(); 
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo info) { 
		owner.removeDialog(3);
		Audioplayer_1617638294_5b0f450849.resetPlayerState(owner);
		owner.itemTitle = item.title;
		if(info != null) {
			owner.artist = info.artist;
			owner.album = info.album;
			owner.genre = info.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		owner.year = "";
		owner.itemDescription = item.description;
		Audioplayer_1617638294_5b0f450849.updateDisplayFields(owner);
		// Set before prepareDialog and showDialog, so both see the info as ready.
		owner.trackInfoReady = true;
		Audioplayer_1617638294_5b0f450849.prepareDialog(owner);
		owner.showDialog(2);
	}
}

// InfoCallback
