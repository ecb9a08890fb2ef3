/*
 * Load listener for one AudioItem: it hands the load result to the outer object together with that
 * item, and keeps status messages with code -3 or -1 in lastStatusMessage.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617699391_150e6eb786$16 implements ItemLoader.LoadListener {

	final AudioItem item;

	final Audioplayer_1617699391_150e6eb786 outer;

	Audioplayer_1617699391_150e6eb786$16(final Audioplayer_1617699391_150e6eb786 outer, final AudioItem val$item) {
		this.outer = outer;
		item = val$item;
	}

	@Override
	public final void onLoaded(final LoadResult loadResult) {
		Audioplayer_1617699391_150e6eb786.access$2900(this.outer, item, loadResult);
	}
	
	@Override
	public final void onStatus(final String s, final int n) {
		// Other codes are ignored, so lastStatusMessage keeps the last message that came with one
		// of these two codes.
		if (n == -3 || n == -1) {
			outer.lastStatusMessage = s;
		}
	}
}
