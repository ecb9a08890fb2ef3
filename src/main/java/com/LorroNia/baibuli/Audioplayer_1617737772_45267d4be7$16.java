package com.LorroNia.baibuli;

import com.LorroNia.baibuli.TrackInfoLoader.LoadListener;

/**
 * A LoadListener that hands the load result for an item back to the player
 * and keeps the message of some errors.
 */
final class Audioplayer_1617737772_45267d4be7$16 implements LoadListener
{
    final Audioplayer_1617737772_45267d4be7 outer;
    final AudioItem item;
    
    Audioplayer_1617737772_45267d4be7$16(
    		Audioplayer_1617737772_45267d4be7 outer,
    		AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        // Passes the result on together with the item captured at construction.
        Audioplayer_1617737772_45267d4be7.access$2900(
        		this.outer, this.item, result);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only codes -3 and -1 keep their message in trackInfoError. Any other code is dropped
        // here.
        if (errorCode == -3 || errorCode == -1)
        	outer.trackInfoError = message;
    }
}
