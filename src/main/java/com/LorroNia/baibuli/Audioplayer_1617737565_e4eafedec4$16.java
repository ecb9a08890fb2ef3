package com.LorroNia.baibuli;

/**
 * Hands a load result back to the activity and remembers the URL of certain failed loads.
 */
final class Audioplayer_1617737565_e4eafedec4$16 implements TrackLoader.LoadListener {
	
	final Audioplayer_1617737565_e4eafedec4 outer;
	final AudioItem item;
	
	Audioplayer_1617737565_e4eafedec4$16(
		Audioplayer_1617737565_e4eafedec4 outer
		, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	final public void onResult(LoadResult loadResult) {
		// Each load result is forwarded to the activity together with the item it was requested
		// for.
		Audioplayer_1617737565_e4eafedec4.access$2900(outer,item,loadResult);
	}

	@Override
	final public void onError(String url, int errorCode) {
		/*
		 * Only error codes -3 and -1 record the URL.
		 */
		if (errorCode==-3 
				|| errorCode==-1) {
			outer.failedUrl = url;
		}
	}
}
