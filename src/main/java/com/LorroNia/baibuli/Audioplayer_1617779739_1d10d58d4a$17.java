package com.LorroNia.baibuli;

/**
 * Callback receiving the track info of an audio item
 */
final class Audioplayer_1617779739_1d10d58d4a$17 implements TrackInfoCallback {
    final Audioplayer_1617779739_1d10d58d4a this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // The dialog with id 3 is removed and the lookup finished whether or not track info
        // arrived, then the fields are filled and the dialog with id 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.finishTrackLookup();
        this.this$0.title = this.val$item.title;
        // Show what detail information has been found
        if (result != null) {
            this.this$0.artist = result.artist;
            this.this$0.album = result.album;
            this.this$0.genre = result.genre;
        } else { // Make sure these fields are blank if no data available
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        // Lyrics are always cleared, whether or not track info was found.
        this.this$0.lyrics = "";
        this.this$0.duration = this.val$item.duration;
        this.this$0.refreshTrackDetails();
        this.this$0.showDetails = true;
        this.this$0.showAddButton();
        this.this$0.showDialog(2);
    }

    Audioplayer_1617779739_1d10d58d4a$17(Audioplayer_1617779739_1d10d58d4a this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
}
