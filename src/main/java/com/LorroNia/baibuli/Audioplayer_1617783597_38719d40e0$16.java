/*
 * Load listener bound to one AudioItem: a successful result is passed to the owner's access$2900
 * together with that item, while an error message is stored only for statuses -3 and -1, and other
 * errors are ignored.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783597_38719d40e0$16 implements com.LorroNia.baibuli.LookupCallbacks.LoadListener {
	
	private final AudioItem item;
	/*synthetic*/ final Audioplayer_1617783597_38719d40e0 owner;

	Audioplayer_1617783597_38719d40e0$16(Audioplayer_1617783597_38719d40e0 owner, final AudioItem item) {
		this.owner=owner;
		this.item=item;
	}

	@Override
	public final void onLoaded(LoadResult data) {
		Audioplayer_1617783597_38719d40e0.access$2900(owner, item, data);
	}

	@Override
	public final void onError(String message, int status) {
		if ( ( status == -3 ) || ( status == -1 ) ) {
			owner.errorMessage = message;
		}
	}

}
