/*
 * Passes a lookup result for one audio item back to the outer activity. It stores the error
 * message only when the task id is -3 or -1.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617643669_ce14d9c6fa$16 implements LookupCallbacks.LoadListener {
    final Audioplayer_1617643669_ce14d9c6fa outer;
    final AudioItem item;

    Audioplayer_1617643669_ce14d9c6fa$16(final Audioplayer_1617643669_ce14d9c6fa outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audioplayer_1617643669_ce14d9c6fa.access$2900(outer, item, loadResult);
    }

    @Override
    public final void onError(String errMsg, int taskId) {
        // An error with any other task id is dropped and leaves the outer state unchanged.
        if (taskId == -3 || taskId == -1) {
            outer.lookupError = errMsg;
        }
    }
}
