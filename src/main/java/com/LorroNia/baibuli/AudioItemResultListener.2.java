/*
 * Relays a loader's outcome back to the owning player: results go to onLoadResult together with
 * the item, and a status of -3 or -1 records the failing file id.
 */
package com.LorroNia.baibuli;

final class AudioItemResultListener implements Loader.ResultListener {
	final Audioplayer_1617782944_601bf21c18 owner;
	final AudioItem item;

	AudioItemResultListener(Audioplayer_1617782944_601bf21c18 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result) {
        this.owner.onLoadResult(this.item, result);
	}

	@Override
	public final void onStatus(String fileId, int status) {
		if (status == -3 || status == -1) {
			this.owner.failedFileId = fileId;
		}
	}
}
