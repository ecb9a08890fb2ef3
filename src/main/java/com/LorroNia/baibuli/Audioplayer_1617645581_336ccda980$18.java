/*
 * Fills the activity's track details from the captured audio item alone, leaving artist, album,
 * genre and comment empty, then redraws and shows dialog 2, as the track-info listener does.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617645581_336ccda980$18 implements Runnable {
    final Audioplayer_1617645581_336ccda980 this$0;
    final AudioItem val$item;

    Audioplayer_1617645581_336ccda980$18(Audioplayer_1617645581_336ccda980 activity,
            AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run(){
        this$0.removeDialog(3);
        Audioplayer_1617645581_336ccda980.resetTrackDetails(this$0);
        // Here prepareDialog runs before the fields are assigned, not after as in the track-info
        // listener.
        Audioplayer_1617645581_336ccda980.prepareDialog(this$0);
        this$0.title = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.comment = "";
        this$0.url = val$item.url;
        Audioplayer_1617645581_336ccda980.updateDisplay(this$0);
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }
}
