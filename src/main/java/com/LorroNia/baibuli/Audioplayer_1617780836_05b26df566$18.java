/*
 * Runnable that clears dialog 3 and shows the info dialog for the captured item, with only its
 * title and path known.
 */
package com.LorroNia.baibuli;

/**
 * On UI thread, does the work to display the track information to the user.
 */
final class Audioplayer_1617780836_05b26df566$18 implements Runnable {
    final/* synthetic */ Audioplayer_1617780836_05b26df566 this$0;
    final/* synthetic */ AudioItem val$item;

    Audioplayer_1617780836_05b26df566$18(Audioplayer_1617780836_05b26df566 paramAudioplayer_1617780836_05b26df566, AudioItem paramAudioItem) {
        this.this$0 = paramAudioplayer_1617780836_05b26df566;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1617780836_05b26df566.access$4500(this.this$0);
        Audioplayer_1617780836_05b26df566.access$4700(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // Artist, album, genre and comment are blanked so that values left from an earlier track
        // are overwritten.
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audioplayer_1617780836_05b26df566.access$4300(this.this$0);
        // The flag is set only after all fields are assigned, just before dialog 2 is shown.
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
