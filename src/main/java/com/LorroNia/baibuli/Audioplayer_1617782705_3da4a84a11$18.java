/*
 * Fallback for when no track info is used: it fills the same details fields from the item alone,
 * with artist, album and genre blank, and shows dialog 2. Here access$4700 runs before the fields
 * are set.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617782705_3da4a84a11$18 implements Runnable {
	final Audioplayer_1617782705_3da4a84a11 outer;
	final AudioItem item;
	Audioplayer_1617782705_3da4a84a11$18(Audioplayer_1617782705_3da4a84a11 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1617782705_3da4a84a11.access$4500(outer);

		Audioplayer_1617782705_3da4a84a11.access$4700(outer);

		outer.detailsTitle = item.title;
		outer.detailsArtist = "";
		outer.detailsAlbum = "";
		outer.detailsGenre = "";
		outer.detailsExtra = "";
		outer.detailsDescription = item.description;
		Audioplayer_1617782705_3da4a84a11.access$4300(outer);
		outer.detailsRequested = true;
		outer.showDialog(2);
	}
}
