/*
 * Runnable that closes dialog 3, releases and reacquires the owner's wake lock, fills the owner's
 * info fields from the stored item, then shows the info and dialog 2.
 */
package com.LorroNia.baibuli;

/**
 * Fallback Runnable that shows the track info dialog with empty fields.
 */
final class TrackInfoFallbackTask implements Runnable {
    /**
     * Currently playing track
     */
    private final AudioItem item;
    private final AudioPlayerActivity owner;

    TrackInfoFallbackTask(final AudioPlayerActivity owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.doReleaseWakeLock();
        owner.doAcquireWakeLock();
        // Only title and path come from the item; the other fields are set to empty strings so no
        // earlier values stay on them.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoExtra = "";
        owner.infoPath = item.path;
        owner.doShowTrackInfo();
        owner.infoShown = true;
        owner.showDialog(2);
    }
}
