/*
 * Shows dialog 2 for one AudioItem without any track info: it removes dialog 3, resets the owner,
 * sets title and description from the item, and clears the other fields.
 */
package com.LorroNia.baibuli;

final class PlayDialogRunnable implements Runnable {
	private final Audioplayer_1617638294_5b0f450849 owner;
	private final AudioItem item;
	
	PlayDialogRunnable(Audioplayer_1617638294_5b0f450849 owner, AudioItem item) { 
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() { 
		owner.removeDialog(3);
		Audioplayer_1617638294_5b0f450849.resetPlayerState(owner);
		// Unlike in InfoCallback, prepareDialog runs here before the display fields are filled.
		Audioplayer_1617638294_5b0f450849.prepareDialog(owner);
		owner.itemTitle = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.year = "";
		owner.itemDescription = item.description;
		Audioplayer_1617638294_5b0f450849.updateDisplayFields(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}

// PlayDialogRunnable
