package com.LorroNia.baibuli;

/**
 * {@link com.LorroNia.baibuli.LookupCallbacks.LoadListener} that passes the results of looking up a track to the player.
 */
final class AudioLookupListener implements LookupCallbacks.LoadListener {

    /**
     * The item being looked up
     */
    private final AudioItem playlistItem;

    private final AudioPlayerActivity owner;

    /**
     * @param item AudioItem to pass to the player with the result.
     */
    AudioLookupListener(final AudioPlayerActivity owner,
            final AudioItem item) {
        this.owner = owner;
        playlistItem = item;
    }

    /**
     * Hands the lookup result to the player.
     */
    @Override
    public final void onLookupResult(final LookupResult result) {
        // The result is passed together with the item this listener was created for, so the owner
        // can tell which item it belongs to.
        owner.handleLoadResults(playlistItem, result);
    }

    /**
     * Keeps the text as the lookup message when the level is -3 or -1.
     *
     * @param s     text to display to user.
     * @param level status level of the lookup.
     */
    @Override
    public final void onLookupStatus(final String s, int level) {
        // Messages at any other level are dropped, and lookupMessage keeps its previous text.
        if (level == -3 ||
                level == -1) {
            owner.lookupMessage = s;
        }
    }
}
