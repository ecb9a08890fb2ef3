/*
 * Listener given to AudioItemLoader for one AudioItem: the load result is passed, together with
 * that item, to Audioplayer_1617778955_4d6d6bfc05.access$2900, and status messages with code -3 or
 * -1 are stored in the outer statusMessage field.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617778955_4d6d6bfc05$16 implements AudioItemLoader.ResultListener
{
    final Audioplayer_1617778955_4d6d6bfc05 outer;
    final AudioItem audioItem;
    
    Audioplayer_1617778955_4d6d6bfc05$16(final Audioplayer_1617778955_4d6d6bfc05 this$0, final AudioItem audioItem) {
        outer = this$0;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        Audioplayer_1617778955_4d6d6bfc05.access$2900(outer, audioItem, loadResult);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Messages with any other code are dropped, and statusMessage keeps its previous value.
        if (code == -3 || code == -1) {
            outer.statusMessage = message;
        }
    }
}
