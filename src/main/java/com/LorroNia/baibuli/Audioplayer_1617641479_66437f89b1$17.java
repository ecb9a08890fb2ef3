/*
 * Callback that fills the player's info fields for one AudioItem and then shows dialog 2, after
 * removing dialog 3. Title and location always come from the item, artist, album and genre come
 * from the TrackInfo, and the comment is always empty.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617641479_66437f89b1$17
    implements TrackInfoCallback
{

    final Audioplayer_1617641479_66437f89b1 player;
    final AudioItem item;

    Audioplayer_1617641479_66437f89b1$17(Audioplayer_1617641479_66437f89b1 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        Audioplayer_1617641479_66437f89b1.access$4500(player);
        player.infoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and genre set to empty
        // strings.
        if (trackinfo != null)
        {
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoGenre = trackinfo.genre;
        } else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoLocation = item.location;
        Audioplayer_1617641479_66437f89b1.access$4300(player);
        // The flag is set before access$4700 runs here; in the Runnable variant that helper runs
        // before the fields are filled.
        player.showingTrackInfo = true;
        Audioplayer_1617641479_66437f89b1.access$4700(player);
        player.showDialog(2);
    }
}
