/*
 * Callback bound to one player and one AudioItem: a finished load passes that item and its
 * LoadResult back to the player, while an error may store its message in the player's loadError.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783899_d10fc791f4$16 implements AudioLoader.LoadListener
{
    final Audioplayer_1617783899_d10fc791f4 owner;
    final AudioItem item;

    Audioplayer_1617783899_d10fc791f4$16(Audioplayer_1617783899_d10fc791f4 audioplayer, AudioItem audioitem)
    {
        owner= audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {

        Audioplayer_1617783899_d10fc791f4.access$2900(owner, item, loadresult);
    }

    @Override
    public final void onError(String error, int error_state)
    {
        // only these error codes are remembered
        if (error_state == -3 || error_state == -1)
            owner.loadError = error;
    }
}
