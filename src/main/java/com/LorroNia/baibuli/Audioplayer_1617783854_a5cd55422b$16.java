/*
 * Relays a lookup for one audio item back to the player, passing the loaded result on with that
 * item.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783854_a5cd55422b$16
        implements LookupCallbacks.LoadListener {
    final Audioplayer_1617783854_a5cd55422b audioplayer;
    final AudioItem item;

    Audioplayer_1617783854_a5cd55422b$16(Audioplayer_1617783854_a5cd55422b audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1617783854_a5cd55422b.access$2900(audioplayer, item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Keep the message for error codes
        if ((code == -3) || (code == -1))
            audioplayer.errorMessage = message;
    }
}
