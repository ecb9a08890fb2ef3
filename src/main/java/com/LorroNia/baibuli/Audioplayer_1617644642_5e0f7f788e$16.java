/*
 * Receives the outcome of a lookup for one AudioItem on behalf of the player. A result is handed
 * to access$2900 together with the item, and an error message is kept only for codes -1 and -3.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617644642_5e0f7f788e$16 implements LookupCallbacks.LoadListener {
    final Audioplayer_1617644642_5e0f7f788e player;
    final AudioItem item;

    Audioplayer_1617644642_5e0f7f788e$16(Audioplayer_1617644642_5e0f7f788e mediaPlayer, AudioItem audio) {
        this.player = mediaPlayer;
        this.item = audio;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1617644642_5e0f7f788e.access$2900(this.player, this.item, result);
    }

    @Override
    public final void onError(String message, int rc) {
        // Any other code, such as 0 or -2, leaves loadErrorMessage unchanged.
        if (rc != -1) {
            if (rc == -3) {
                this.player.loadErrorMessage = message;
                return;
            }
            return;
        }
        this.player.loadErrorMessage = message;
    }
}
