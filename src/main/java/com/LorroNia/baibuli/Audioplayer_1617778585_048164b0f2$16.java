/*
 * Lookup listener bound to one activity and AudioItem: a finished lookup is passed with the item
 * to the activity's onLookupLoaded, and status codes -3 and -1 both store the message in
 * lookupMessage, while any other code is ignored.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617778585_048164b0f2$16 implements LookupCallbacks.LoadListener {
    
    final AudioItem item;
    final Audioplayer_1617778585_048164b0f2 activity;
    
    Audioplayer_1617778585_048164b0f2$16(final Audioplayer_1617778585_048164b0f2 audioServiceBinderActivity, final AudioItem audioItem) {
        activity = audioServiceBinderActivity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(final LookupResult result) {
        Audioplayer_1617778585_048164b0f2.onLookupLoaded(activity, item, result);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        if (code == -3) {
            activity.lookupMessage = message;
        }
        else {
            if (code == -1) {
                activity.lookupMessage = message;
            }
        }
    }
}
