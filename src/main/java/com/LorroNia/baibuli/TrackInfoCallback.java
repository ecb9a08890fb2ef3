package com.LorroNia.baibuli;

/**
 * Told the track info of a file; null when the file has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
