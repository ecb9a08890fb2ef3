/*
 * Forwards a finished track load for the captured item to the activity through access$2900,
 * together with the LoadResult.
 */
package com.LorroNia.baibuli;

final class TrackLoadListener implements TrackLoader.LoadListener {
    final Audioplayer_1617640361_ac61feedca this$0;
    final AudioItem val$item;

    TrackLoadListener(Audioplayer_1617640361_ac61feedca audioplayer_1617640361_ac61feedca, AudioItem audioItem) {
        this.this$0 = audioplayer_1617640361_ac61feedca;
        this.val$item = audioItem;
    }

    @Override // com.LorroNia.baibuli.TrackLoader.LoadListener
    public final void onLoaded(LoadResult loadResult) {
        Audioplayer_1617640361_ac61feedca.access$2900(this.this$0, this.val$item, loadResult);
    }

    @Override // com.LorroNia.baibuli.TrackLoader.LoadListener
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 store their message in lastErrorMessage; other codes are
        // ignored and leave the previous message in place.
        if (i == -3 || i == -1) {
            this.this$0.lastErrorMessage = str;
        }
    }
}
