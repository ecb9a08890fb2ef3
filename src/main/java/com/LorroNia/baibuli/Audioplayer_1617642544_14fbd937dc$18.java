/*
 * Fills the same track fields as the info callback but from the item alone, leaving artist, album,
 * genre and comment blank; unlike that callback it calls access$4700 before the fields are filled
 * and trackInfoReady is set, then shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617642544_14fbd937dc$18
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1617642544_14fbd937dc.access$4500(activity);
        Audioplayer_1617642544_14fbd937dc.access$4700(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audioplayer_1617642544_14fbd937dc.access$4300(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1617642544_14fbd937dc activity;

    Audioplayer_1617642544_14fbd937dc$18(Audioplayer_1617642544_14fbd937dc activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
