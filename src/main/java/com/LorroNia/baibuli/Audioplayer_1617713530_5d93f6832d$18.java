/*
 * Runnable that shows the same info dialog without fetched details: it closes dialog 3, takes
 * title and description from the item, blanks the other fields and opens dialog 2. It updates URL
 * text visibility before showingTrackInfo is set to true.
 */
package com.LorroNia.baibuli;

	final class Audioplayer_1617713530_5d93f6832d$18 implements Runnable
	{
		final com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d owner;
		final AudioItem audioItem;

		Audioplayer_1617713530_5d93f6832d$18(final com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d owner,
				final AudioItem audioItem)
		{
			this.owner = owner;
			this.audioItem = audioItem;
		}
		
		@Override
		public final void run()
		{
			owner.removeDialog(3);
			owner.makeAudioControllerStayVisible();
			owner.setURLTextVisibility();
			owner.infoTitle = audioItem.title;
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
			owner.infoComment = "";
			owner.infoDescription = audioItem.description;
			owner.refreshPlayControls();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
