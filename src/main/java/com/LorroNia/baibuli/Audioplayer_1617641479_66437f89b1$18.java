/*
 * Runnable that fills the player's info fields for one AudioItem with only its title and location,
 * leaving the rest empty, and then shows dialog 2 after removing dialog 3. access$4700 runs before
 * the fields are set and before showingTrackInfo becomes true.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617641479_66437f89b1$18
    implements Runnable
{

    final Audioplayer_1617641479_66437f89b1 player;
    final AudioItem item;

    Audioplayer_1617641479_66437f89b1$18(Audioplayer_1617641479_66437f89b1 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1617641479_66437f89b1.access$4500(player);
        Audioplayer_1617641479_66437f89b1.access$4700(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoLocation = item.location;
        Audioplayer_1617641479_66437f89b1.access$4300(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
