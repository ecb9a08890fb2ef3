/*
 * Fallback that shows the track info dialog without any lookup data. It closes progress dialog 3,
 * releases the wake lock and stops progress updates, then fills only the title and description
 * from the item, blanks the other fields, and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783754_e07da2d868$18 implements Runnable
{
	final Audioplayer_1617783754_e07da2d868 audioplayer;
	final AudioItem item;

	Audioplayer_1617783754_e07da2d868$18(Audioplayer_1617783754_e07da2d868 audioplayer,
                       AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public void run()
	{
		audioplayer.removeDialog(3);		// Close progress dialog.
		audioplayer.releaseWakeLock();
		audioplayer.stopProgressUpdates();

		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;

		audioplayer.updateInfoDialog();
		audioplayer.infoShown = true;
		audioplayer.showDialog(2);		// Show track info dialog.
	}
}
