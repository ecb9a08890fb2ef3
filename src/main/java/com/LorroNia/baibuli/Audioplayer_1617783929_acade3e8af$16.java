/*
 * Forwards a load result, together with the AudioItem captured at construction, to access$2900 on
 * the outer class; errors only update the outer lastFailedRequest field.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783929_acade3e8af$16 implements LookupCallbacks.LoadListener {
	final Audioplayer_1617783929_acade3e8af outer;
	final AudioItem item;
	Audioplayer_1617783929_acade3e8af$16(final Audioplayer_1617783929_acade3e8af outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audioplayer_1617783929_acade3e8af.access$2900(outer, item, result);
	}

	@Override
	public final void onError(String request, int errorReason) {
		// Only error codes -3 and -1 remember the failed request.
		if (errorReason == -3 || errorReason == -1) {					
			// Other codes leave the field holding whatever request was stored before.
			outer.lastFailedRequest = request;
		}			
	}
}
