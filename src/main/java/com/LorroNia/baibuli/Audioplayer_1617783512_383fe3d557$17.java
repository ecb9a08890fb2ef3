/*
 * Handles track info for one audio item. It closes dialog 3, copies the item's title and location
 * and the track's artist, album and genre into the player's info fields, and then shows dialog 2.
 * Between these steps it calls the player's access$4500, access$4300 and access$4700 methods in
 * that order.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783512_383fe3d557$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioplayer_obj.removeDialog(3);
        Audioplayer_1617783512_383fe3d557.access$4500(audioplayer_obj);
        audioplayer_obj.infoTitle = item.title;
        // When no track info arrives, artist, album and genre become empty strings instead of
        // null, while title and location still come from the item.
        if(trackinfo == null)
        {
            audioplayer_obj.infoArtist = "";
            audioplayer_obj.infoAlbum = "";
            audioplayer_obj.infoGenre = "";
        } else
        {
            audioplayer_obj.infoArtist = trackinfo.artist;
            audioplayer_obj.infoAlbum = trackinfo.album;
            audioplayer_obj.infoGenre = trackinfo.genre;
        }
        // The comment field is always cleared, whether or not track info was given.
        audioplayer_obj.infoComment = "";
        audioplayer_obj.infoLocation = item.location;
        Audioplayer_1617783512_383fe3d557.access$4300(audioplayer_obj);
        // The request flag is set before access$4700 runs and before the dialog is shown.
        audioplayer_obj.trackInfoRequested = true;
        Audioplayer_1617783512_383fe3d557.access$4700(audioplayer_obj);
        audioplayer_obj.showDialog(2);
    }

    final Audioplayer_1617783512_383fe3d557 audioplayer_obj;
    final AudioItem item;

    Audioplayer_1617783512_383fe3d557$17(Audioplayer_1617783512_383fe3d557 audioplayer, AudioItem audioitem)
    {
        audioplayer_obj = audioplayer;
        item = audioitem;
    }
}
