/*
 * Listener bound to one player and item: an error with code -3 or -1 leaves its message in the
 * player's lookupErrorMessage, and a loaded result is passed, together with the item, to
 * handleLookupResult.
 */
package com.LorroNia.baibuli;

final class LookupLoadListener implements LookupLoader.LoadListener {
    final Audioplayer_1617700152_71c8584868 player;
    private final AudioItem item;
    
    LookupLoadListener(final Audioplayer_1617700152_71c8584868 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onError(final String message, final int code) {
        // Errors with any other code are ignored and leave the earlier message in place.
        if (code == -3 || code == -1) {
            this.player.lookupErrorMessage = message;
        }
    }

    @Override
    public final void onLoaded(final LoadResult loadResult) {
        Audioplayer_1617700152_71c8584868.handleLookupResult(this.player, this.item, loadResult);
    }
}
