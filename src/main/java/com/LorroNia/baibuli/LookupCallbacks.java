package com.LorroNia.baibuli;

/**
 * The callbacks of a track lookup.
 */
interface LookupCallbacks {
    /**
     * Told the lookup's result, or its messages: codes -1 and -3 are failures.
     */
    interface LoadListener {
        void onLoaded(LoadResult result);

        void onMessage(String text, int code);
    }
}
