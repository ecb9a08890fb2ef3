/*
 * Runs when track info arrives for one AudioItem: it dismisses dialog 3, fills the player's info
 * fields from the item and the result, and opens dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617713685_607e3b9310$17 implements TrackInfoCallback
{

    final Audioplayer_1617713685_607e3b9310 outer;
    final AudioItem item;

    Audioplayer_1617713685_607e3b9310$17(Audioplayer_1617713685_607e3b9310 audioplayer1, AudioItem audioitem)
    {
        outer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1617713685_607e3b9310.access$4500(outer);
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with album, artist and details set to empty
        // strings.
        if (trackinfo != null)
        {
            outer.infoAlbum = trackinfo.album;
            outer.infoArtist = trackinfo.artist;
            outer.infoDetails = trackinfo.details;
        } else
        {
            outer.infoAlbum = "";
            outer.infoArtist = "";
            outer.infoDetails = "";
        }
        // The comment is always cleared, and the description always comes from the item rather
        // than the result.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1617713685_607e3b9310.access$4300(outer);
        outer.showTrackInfo = true;
        Audioplayer_1617713685_607e3b9310.access$4700(outer);
        // Opened only after every info field and showTrackInfo have been set.
        outer.showDialog(2);
    }
}
