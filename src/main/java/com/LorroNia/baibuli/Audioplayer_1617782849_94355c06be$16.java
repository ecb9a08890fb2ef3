/*
 * Listener for one lookup for its owner and item: a loaded result goes with the item to the owner
 * through access$2900, while a failure stores its message on the owner only for codes -3 and -1.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617782849_94355c06be$16
    implements LookupCallbacks.LoadListener
{
    final Audioplayer_1617782849_94355c06be owner;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadResult result)
    {
        Audioplayer_1617782849_94355c06be.access$2900(owner, item, result);
    }

    @Override
    public final void onFailed(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            owner.lookupError = s;
        }
    }

    Audioplayer_1617782849_94355c06be$16(Audioplayer_1617782849_94355c06be audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
