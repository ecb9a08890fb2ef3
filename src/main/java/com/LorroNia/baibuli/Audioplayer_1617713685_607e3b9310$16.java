/*
 * Listener tied to one player and one AudioItem: each load result is handed, together with that
 * item, to the player through access$2900, and status text is kept only for two codes.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617713685_607e3b9310$16 implements LookupCallbacks.LoadListener
{

    final Audioplayer_1617713685_607e3b9310 outer;
    final AudioItem item;

    Audioplayer_1617713685_607e3b9310$16(Audioplayer_1617713685_607e3b9310 audioplayer1, AudioItem audioitem)
    {
        outer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Audioplayer_1617713685_607e3b9310.access$2900(outer, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 set lookupMessage; any other status is ignored.
        if (i == -3 || i == -1)
        {
            outer.lookupMessage = s;
        }
    }
}
