/*
 * Fills the player's info fields from the item alone, with artist, album, genre and comment empty,
 * and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783512_383fe3d557$18
    implements Runnable
{

    @Override
    public final void run()
    {
        audioplayer_obj.removeDialog(3);
        Audioplayer_1617783512_383fe3d557.access$4500(audioplayer_obj);
        // This calls access$4700 before the fields are filled and the request flag is set, whereas
        // the TrackInfoListener path calls it after both.
        Audioplayer_1617783512_383fe3d557.access$4700(audioplayer_obj);
        audioplayer_obj.infoTitle = item.title;
        audioplayer_obj.infoArtist = "";
        audioplayer_obj.infoAlbum = "";
        audioplayer_obj.infoGenre = "";
        audioplayer_obj.infoComment = "";
        audioplayer_obj.infoLocation = item.location;
        Audioplayer_1617783512_383fe3d557.access$4300(audioplayer_obj);
        // The flag is set to true here as well, so this path also counts as a completed track-info
        // request.
        audioplayer_obj.trackInfoRequested = true;
        audioplayer_obj.showDialog(2);
    }

    final Audioplayer_1617783512_383fe3d557 audioplayer_obj;
    final AudioItem item;

    Audioplayer_1617783512_383fe3d557$18(Audioplayer_1617783512_383fe3d557 audioplayer, AudioItem audioitem)
    {
        audioplayer_obj = audioplayer;
        item = audioitem;
    }
}
