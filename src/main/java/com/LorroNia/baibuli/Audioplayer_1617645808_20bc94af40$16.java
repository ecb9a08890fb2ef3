/*
 * Result listener that passes the item and its load result on to the player through access$2900.
 * For error codes -3 and -1 it stores the error text in the player's errorMessage, and it ignores
 * every other code.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617645808_20bc94af40$16 implements ItemLoader.ResultListener {
	final Audioplayer_1617645808_20bc94af40 audioplayer;
	final AudioItem audioItem;

	Audioplayer_1617645808_20bc94af40$16(
			final Audioplayer_1617645808_20bc94af40 audioplayer,
			final AudioItem item) {
		this.audioplayer = audioplayer;
		this.audioItem = item;
	}

	@Override
	public void onResult(LoadResult result) {
		Audioplayer_1617645808_20bc94af40.access$2900(audioplayer, audioItem, result);
	}

	@Override
	public void onError(String errorString, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1: {
				audioplayer.errorMessage = errorString;
			}
		}
	}
}
