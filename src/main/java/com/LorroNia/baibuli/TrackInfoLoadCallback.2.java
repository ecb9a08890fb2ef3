package com.LorroNia.baibuli;

/**
 * {@link com.LorroNia.baibuli.TrackInfoCallback} that fills in and shows the track info dialog
 * once track info has been loaded.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {

    /**
     * Currently playing track
     */
    private final AudioItem item;

    private final AudioPlayerActivity owner;

    TrackInfoLoadCallback(final AudioPlayerActivity owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        // The wake lock is released here and acquired again just before dialog 2 appears.
        owner.doReleaseWakeLock();
        owner.infoTitle = item.title;

        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoComment = trackInfo.comment;

        } else {
            // no track info: leave the fields empty
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoComment = "";
        }

        owner.infoExtra = "";

        owner.infoPath = item.path;

        owner.doShowTrackInfo();

        // Set only after doShowTrackInfo has run with the new fields.
        owner.infoShown = true;

        owner.doAcquireWakeLock();

        owner.showDialog(2);
    }
}
