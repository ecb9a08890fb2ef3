/*
 * Relays a load task's outcome for one captured audio item to the activity: results go to its
 * handleLoadResult, and some errors are recorded.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617645581_336ccda980$16 implements LoadTask.ResultListener {
    final Audioplayer_1617645581_336ccda980 this$0;
    final AudioItem val$item;

    Audioplayer_1617645581_336ccda980$16(Audioplayer_1617645581_336ccda980 activity,
            AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult){
        Audioplayer_1617645581_336ccda980.handleLoadResult(this$0, val$item, loadresult);
    }

    @Override
    public final void onError(String message, int code){
        // Only codes -3 and -1 store the message in lastError; any other code is dropped.
        if(code == -3 || code == -1)
        {
            this$0.lastError = message;
        }
    }
}
