/*
 * Load listener that holds an outer Audioplayer_1617782094_9fa81c5d23 instance and an AudioItem,
 * and forwards each LoadResult together with that item to access$2900 on the outer instance.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617782094_9fa81c5d23$16
    implements ResultLoader.LoadListener {

    Audioplayer_1617782094_9fa81c5d23$16(Audioplayer_1617782094_9fa81c5d23 audioplayer_1617782094_9fa81c5d23, AudioItem audioitem) {
        outer = audioplayer_1617782094_9fa81c5d23;
        item = audioitem;
    }

    final Audioplayer_1617782094_9fa81c5d23 outer;	// Outer instance
    final AudioItem item;	// AudioItem passed on with the result
    
    @Override
    public final void onResult(LoadResult loadresult) {
        Audioplayer_1617782094_9fa81c5d23.access$2900(outer, item, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store the message in errorMessage; any other code leaves it
        // unchanged.
        if(i == -3)
            outer.errorMessage = s;
        else
        if(i == -1)
            outer.errorMessage = s;
    }
}
