/*
 * Opens the track info dialog for one AudioItem with only its title and description, and every
 * other info field set to an empty string.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617713685_607e3b9310$18
    implements Runnable
{

    final Audioplayer_1617713685_607e3b9310 outer;
    final AudioItem item;

    Audioplayer_1617713685_607e3b9310$18(Audioplayer_1617713685_607e3b9310 audioplayer1, AudioItem audioitem)
    {
        outer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1617713685_607e3b9310.access$4500(outer);
        // Unlike the track info callback, this calls access$4700 before the fields are filled
        // rather than after showTrackInfo is set.
        Audioplayer_1617713685_607e3b9310.access$4700(outer);
        outer.infoTitle = item.title;
        outer.infoAlbum = "";
        outer.infoArtist = "";
        outer.infoDetails = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1617713685_607e3b9310.access$4300(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
