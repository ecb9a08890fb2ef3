/*
 * Passes a lookup result for one AudioItem to the player activity and keeps certain lookup
 * messages on it.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783135_f2fb8377f1$16 implements LookupCallbacks.LoadListener {
    final /* synthetic */ Audioplayer_1617783135_f2fb8377f1 activity;
    final /* synthetic */ AudioItem item;

    Audioplayer_1617783135_f2fb8377f1$16(Audioplayer_1617783135_f2fb8377f1 audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        // Forwards the result together with the item captured at construction, so the activity
        // knows which item the lookup was for.
        Audioplayer_1617783135_f2fb8377f1.access$2900(this.activity, this.item, loadResult);
    }

    @Override
    public final void onMessage(String str, int i) {
        // Only these two codes keep the message for later display
        if (i == -3 || i == -1) {
            this.activity.lookupMessage = str;
        }
    }
}
