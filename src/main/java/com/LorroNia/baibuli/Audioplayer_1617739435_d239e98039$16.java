/*
 * Listener for loading one AudioItem: it passes each load result, together with that item, to the
 * player's access$2900, and may record a status alias in the player's trackAlias.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617739435_d239e98039$16 implements TrackLoader.LoadListener {
    final Audioplayer_1617739435_d239e98039 this$0;
    final AudioItem item;

    Audioplayer_1617739435_d239e98039$16(Audioplayer_1617739435_d239e98039 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    final public void onLoaded(LoadResult result) {
        Audioplayer_1617739435_d239e98039.access$2900(this$0, item, result);
    }

    // Keeps the text only for the codes -3 and -1.
    @Override
    final public void onStatus(String alias, int id) {
        // Any other code leaves trackAlias unchanged.
        if ((id == -3) || (id == -1))
            this$0.trackAlias = alias;
    }

}
