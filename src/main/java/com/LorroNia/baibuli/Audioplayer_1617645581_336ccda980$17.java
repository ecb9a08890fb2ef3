/*
 * Fills the activity's track details once track info for a captured audio item arrives, then
 * redraws and shows dialog 2. Title and url come from the item; artist, album and genre come from
 * the info, or become empty strings when it is null.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617645581_336ccda980$17 implements TrackInfoListener {
    final Audioplayer_1617645581_336ccda980 this$0;
    final AudioItem val$item;

    Audioplayer_1617645581_336ccda980$17(Audioplayer_1617645581_336ccda980 activity,
            AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info){
        this$0.removeDialog(3);
        Audioplayer_1617645581_336ccda980.resetTrackDetails(this$0);
        this$0.title = val$item.title;
        if(info != null)
        {
            this$0.artist = info.artist;
            this$0.album = info.album;
            this$0.genre = info.genre;
        } else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.comment = "";
        this$0.url = val$item.url;
        Audioplayer_1617645581_336ccda980.updateDisplay(this$0);
        // trackInfoLoaded is set only after updateDisplay, and before prepareDialog and showDialog
        // run.
        this$0.trackInfoLoaded = true;
        Audioplayer_1617645581_336ccda980.prepareDialog(this$0);
        this$0.showDialog(2);
    }
}
