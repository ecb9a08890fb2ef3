/*
 * Listener tied to one player and one AudioItem. A successful lookup result goes to the player's
 * access$2900 together with that item. An error only records its query on the player, and only for
 * codes -3 and -1; other codes are ignored.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617641479_66437f89b1$16 implements LookupCallbacks.LoadListener {

    final Audioplayer_1617641479_66437f89b1 player;
    final AudioItem item;

    Audioplayer_1617641479_66437f89b1$16(Audioplayer_1617641479_66437f89b1 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Audioplayer_1617641479_66437f89b1.access$2900(player, item, loadresult);
    }

    @Override
    public final void onError(String errorQuery,int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            player.lastErrorQuery = errorQuery;
            return;
        } else
        {
            return;
        }
    }
}
