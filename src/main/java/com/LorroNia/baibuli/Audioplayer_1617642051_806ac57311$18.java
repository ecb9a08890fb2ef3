/*
 * Shows the track dialog for one item without any fetched info: closes dialog 3, takes title and
 * path from the item, sets the other track fields to empty strings, and opens dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617642051_806ac57311$18 implements Runnable {
	final Audioplayer_1617642051_806ac57311 owner;
	final AudioItem item;

	Audioplayer_1617642051_806ac57311$18(Audioplayer_1617642051_806ac57311 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1617642051_806ac57311.access$4500(owner);
		Audioplayer_1617642051_806ac57311.access$4700(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackPath = item.path;
		Audioplayer_1617642051_806ac57311.access$4300(owner);
		owner.showTrackInfo = true;
		owner.showDialog(2);
	}
}
