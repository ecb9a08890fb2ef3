/*
 * Passes a track load's result, with the item and activity given at construction, to the activity
 * through access$2900.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617642544_14fbd937dc$16
    implements TrackLoader.LoadListener
{

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audioplayer_1617642544_14fbd937dc.access$2900(activity, item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in errorMessage; any other code is ignored.
        if(i == -3 || i == -1)
            activity.errorMessage = s;
    }

    final AudioItem item;
    final Audioplayer_1617642544_14fbd937dc activity;

    Audioplayer_1617642544_14fbd937dc$16(Audioplayer_1617642544_14fbd937dc activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
