/*
 * Runnable that closes dialog 3, ends the track lookup and shows dialog 2 with details for one
 * audio item, filling in only its title and duration and blanking artist, album, genre and lyrics
 * before refreshTrackDetails runs.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617779739_1d10d58d4a$18 implements Runnable {
    final Audioplayer_1617779739_1d10d58d4a this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.finishTrackLookup();
        this.this$0.showAddButton();
        this.this$0.title = this.val$item.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.lyrics = "";
        this.this$0.duration = this.val$item.duration;
        this.this$0.refreshTrackDetails();
        this.this$0.showDetails = true;
        this.this$0.showDialog(2);
    }

    Audioplayer_1617779739_1d10d58d4a$18(Audioplayer_1617779739_1d10d58d4a this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
}
