/*
 * Shows details for one item once track info arrives: removes dialog 3, fills the owner's track
 * fields from the item and the info, blanking artist, album and year when info is null, then shows
 * dialog 2 with showInfoDialog set.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617782849_94355c06be$17
    implements TrackInfoCallback
{
    final Audioplayer_1617782849_94355c06be owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audioplayer_1617782849_94355c06be.access$4500(owner);
        owner.trackTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Genre is cleared in both cases; it is never taken from the info.
        owner.trackGenre = "";
        owner.trackPath = item.path;
        Audioplayer_1617782849_94355c06be.access$4300(owner);
        owner.showInfoDialog = true;
        Audioplayer_1617782849_94355c06be.access$4700(owner);
        owner.showDialog(2);
    }

    Audioplayer_1617782849_94355c06be$17(Audioplayer_1617782849_94355c06be audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
