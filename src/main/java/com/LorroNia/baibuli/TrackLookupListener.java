/*
 * Passes a lookup result for one audio item on to the player's handleLookupResult.
 */
package com.LorroNia.baibuli;

final class TrackLookupListener implements LookupCallbacks.LoadListener {
    final Audioplayer outer;
    final AudioItem item;

    TrackLookupListener(Audioplayer outer, AudioItem audioitem) {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        outer.handleLookupResult(item, loadResult);
    }

    @Override
    public final void onMessage(String text, int code) {
        // Only codes -3 and -1 are stored as lookupError; any other message is dropped.
        if (code == -3 || code == -1) {
            outer.lookupError = text;
        }
    }
}
