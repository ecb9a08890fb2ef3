/*
 * Passes each successful load result, together with its item, to the owner through access$2900. An
 * error stores its message on the owner only for codes -3 and -1; any other code is dropped.
 */
package com.LorroNia.baibuli;

final class TrackLoadListener implements TrackLoader.LoadListener
{
    final Audioplayer_1617779334_810a1f25db owner;
    final AudioItem item;
    
    TrackLoadListener(final Audioplayer_1617779334_810a1f25db owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        Audioplayer_1617779334_810a1f25db.access$2900(this.owner, this.item, loadResult);
    }
    
    @Override
    public final void onError(final String message, final int n) {
        if (n == -3 || n == -1) {
            this.owner.errorMessage = message;
        }
    }
}
