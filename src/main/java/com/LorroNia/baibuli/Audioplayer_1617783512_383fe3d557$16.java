/*
 * Listens for the result of loading one audio item: the result goes with the item to the player's
 * access$2900 method, and messages for two status codes are kept as the player's errorMessage.
 */
package com.LorroNia.baibuli;

import com.LorroNia.baibuli.ResultLoader.ResultListener;

final class Audioplayer_1617783512_383fe3d557$16
    implements ResultListener
{
    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Audioplayer_1617783512_383fe3d557.access$2900(audioplayer_obj, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int code)
    {
        // Only codes -3 and -1 store the message; other codes leave errorMessage as it was.
        if(code == -3 || code == -1)
            audioplayer_obj.errorMessage = s;
    }

    final Audioplayer_1617783512_383fe3d557 audioplayer_obj;
    final AudioItem item;

    Audioplayer_1617783512_383fe3d557$16(Audioplayer_1617783512_383fe3d557 audioplayer, AudioItem audioitem)
    {
        audioplayer_obj = audioplayer;
        item = audioitem;
    }
}
