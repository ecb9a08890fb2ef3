/*
 * Relays a track loader's callbacks for one audio item to the outer activity, passing the item
 * along with each finished load result.
 */
package com.LorroNia.baibuli;

final class ItemLoadListener implements TrackLoader.LoadListener {
    final AudioItem item;
    final Audioplayer_1617783175_d57ddbcb4c outer;
    
    ItemLoadListener(Audioplayer_1617783175_d57ddbcb4c outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onLoadFinished(LoadResult result) {
        outer.onScanCompleteOrInterrupted(item, result);
    }
    
    /**
     * Keeps the message for the codes -3 and -1.
     */
	@Override
	public final void onLoadMessage(String message, int code) {
        if (code == -3 || code == -1) {
    	   // Each matching message overwrites the previous one, so only the latest is kept.
    	   outer.loadErrorMessage = message;
        }
	}

}
