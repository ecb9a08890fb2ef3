/*
 * Lookup listener bound to one audio item: a successful result goes to the outer object's
 * handleLookupResult with that item, and a failure may set a warning.
 */
package com.LorroNia.baibuli;

/**
 * Receives the result of looking up an audio item
 */
final class Audioplayer_1617779739_1d10d58d4a$16 implements LookupCallbacks.LoadListener {
    final Audioplayer_1617779739_1d10d58d4a this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(LoadResult result) {
        this.this$0.handleLookupResult(this.val$item, result);
    }

    @Override
    public final void onFailed(String error, int code) {
        // Only codes -3 and -1 store the message; other codes leave the previous warning
        // unchanged.
        if ((code == -3) || (code == -1)) {
            this.this$0.warning = error;
        }
    }

    Audioplayer_1617779739_1d10d58d4a$16(Audioplayer_1617779739_1d10d58d4a this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
}
