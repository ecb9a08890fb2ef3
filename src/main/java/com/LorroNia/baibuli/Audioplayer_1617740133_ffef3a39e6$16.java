/*
 * A load listener holding an activity and an AudioItem; it hands each load result, with both, to
 * access$2900 and keeps messages only for codes -3 and -1.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617740133_ffef3a39e6$16 implements AudioLoader.LoadListener {
    final Audioplayer_1617740133_ffef3a39e6 outer;
    final AudioItem item;

    Audioplayer_1617740133_ffef3a39e6$16(Audioplayer_1617740133_ffef3a39e6 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1617740133_ffef3a39e6.access$2900(this.outer, this.item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Any other code is ignored, and errorMessage keeps its earlier value.
        if ((code == -3) || (code == -1)) {
            this.outer.errorMessage = message;
        }
    }
}
