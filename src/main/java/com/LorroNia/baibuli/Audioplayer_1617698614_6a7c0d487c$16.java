/*
 * Receives load callbacks for one audio item on behalf of the player activity. A result is passed
 * with the item to access$2900, and status text is kept only for codes -3 and -1.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617698614_6a7c0d487c$16 implements LoadTask.LoadListener {
    final Audioplayer_1617698614_6a7c0d487c activity;
    final AudioItem item;

    Audioplayer_1617698614_6a7c0d487c$16(Audioplayer_1617698614_6a7c0d487c audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Audioplayer_1617698614_6a7c0d487c.access$2900(this.activity, this.item, loadResult);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Other codes are dropped, leaving the previous statusMessage in place.
        if (i == -3 || i == -1) {
            this.activity.statusMessage = str;
        }
    }
}
