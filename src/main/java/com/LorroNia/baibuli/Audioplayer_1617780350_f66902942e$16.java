/*
 * Load listener for one audio item: results go to access$2900 with that item, and error messages
 * are kept in lastErrorMessage only for codes -3 and -1.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617780350_f66902942e$16 implements AudioItemLoader.OnLoadListener {
    Audioplayer_1617780350_f66902942e$16(Audioplayer_1617780350_f66902942e activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final LoadResult result) {
        Audioplayer_1617780350_f66902942e.access$2900(this.this$0, this.item, result);
    }

    @Override
    public final void onError(final String msg, final int code) {
        if (code == -3 || code == -1) {
            this.this$0.lastErrorMessage = msg;
        }
    }

    final Audioplayer_1617780350_f66902942e this$0;
    final AudioItem item;
}
