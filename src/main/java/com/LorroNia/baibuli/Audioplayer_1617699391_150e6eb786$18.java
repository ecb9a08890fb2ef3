/*
 * Runnable that fills the outer object's info fields for one AudioItem with its title and
 * description and empty track details, then marks the info dialog as requested and shows dialog 2
 * after removing dialog 3.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617699391_150e6eb786$18 implements Runnable {

	final AudioItem item;

	final Audioplayer_1617699391_150e6eb786 outer;

	Audioplayer_1617699391_150e6eb786$18(final Audioplayer_1617699391_150e6eb786 outer, final AudioItem val$item) {
		this.outer = outer;
		item = val$item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1617699391_150e6eb786.access$4500(outer);
		Audioplayer_1617699391_150e6eb786.access$4700(outer);
		outer.infoItemTitle = item.title;
		// No track data is used here, so title, artist and album are always empty strings.
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoItemDescription = item.description;
		Audioplayer_1617699391_150e6eb786.access$4300(outer);
		outer.infoDialogRequested = true;
		outer.showDialog(2);
	}
}
