/*
 * A load listener bound to one item: it hands each finished result, with that item, to access$2900
 * on the outer object, and saves the reported local path only for the two codes shown.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617782705_3da4a84a11$16 implements LoadTask.LoadListener {
	final Audioplayer_1617782705_3da4a84a11 outer;
	final AudioItem item;
	Audioplayer_1617782705_3da4a84a11$16(Audioplayer_1617782705_3da4a84a11 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onLoaded(LoadResult result) {
		Audioplayer_1617782705_3da4a84a11.access$2900(outer, item, result);
	}

	@Override
	public void onStatus(String localFilePath, int code) {
		// keep the path only for result codes -3 and -1
		if (code == -3 || code == -1) {
			outer.loadedFilePath = localFilePath;
		}
	}
}
