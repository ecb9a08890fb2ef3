/*
 * Passes a load task's result for one audio item back to the player and keeps some of its
 * warnings.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617650252_842eb1f890$16 implements LoadTask.LoadListener
{
    final Audioplayer_1617650252_842eb1f890 outer;
    final AudioItem audioItem;
    
    Audioplayer_1617650252_842eb1f890$16(final Audioplayer_1617650252_842eb1f890 audioplayer_842eb1f890, final AudioItem audioItem) {
        super();
        this.outer = audioplayer_842eb1f890;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        Audioplayer_1617650252_842eb1f890.access$2900(this.outer, this.audioItem, loadResult);
    }
    
    @Override
    public final void onWarning(final String message, final int code) {
        // Only codes -3 and -1 are stored; other codes are ignored, and each stored message
        // replaces the previous one.
        if (code == -3 || code == -1) {
            this.outer.loadWarning = message;
        }
    }
}
