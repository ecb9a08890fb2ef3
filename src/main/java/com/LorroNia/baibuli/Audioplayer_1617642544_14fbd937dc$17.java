/*
 * Fills the activity's track fields once track info arrives: dialog 3 is removed, title and path
 * come from the item, and artist, album and genre from the info, or blank when it is null, while
 * the comment is always blank. The activity is then marked ready before access$4700 runs and
 * dialog 2 is shown.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617642544_14fbd937dc$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audioplayer_1617642544_14fbd937dc.access$4500(activity);
        activity.trackTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audioplayer_1617642544_14fbd937dc.access$4300(activity);
        activity.trackInfoReady = true;
        Audioplayer_1617642544_14fbd937dc.access$4700(activity);
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1617642544_14fbd937dc activity;

    Audioplayer_1617642544_14fbd937dc$17(Audioplayer_1617642544_14fbd937dc activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
