package com.LorroNia.baibuli;

/**
 * Hands the result of a track lookup to the player, and keeps any message reported for it.
 */
final class Audioplayer_1617780836_05b26df566$16 implements LookupCallbacks.LoadListener {
    final/* synthetic */ Audioplayer_1617780836_05b26df566 this$0;
    final/* synthetic */ AudioItem val$item;

    Audioplayer_1617780836_05b26df566$16(Audioplayer_1617780836_05b26df566 paramAudioplayer_1617780836_05b26df566, AudioItem paramAudioItem) {
        this.this$0 = paramAudioplayer_1617780836_05b26df566;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onLoaded(LoadResult paramLoadResult) {
        // This forwards the captured item and the result to the outer player.
        Audioplayer_1617780836_05b26df566.access$2900(this.this$0, this.val$item, paramLoadResult);
    }

    @Override
    public final void onMessage(String paramString, int paramInt) {
        // Only codes -3 and -1 are kept as the lookup message; any other code is ignored.
        if (paramInt == -3 || paramInt == -1) {
            this.this$0.lookupMessage = paramString;
        }
    }
}
