/*
 * Runnable that shows the track info dialog for one item with only its title and location,
 * blanking artist, album, genre and comment.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617780350_f66902942e$18 implements Runnable {
    Audioplayer_1617780350_f66902942e$18(Audioplayer_1617780350_f66902942e activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1617780350_f66902942e.access$4500(this.this$0);
        // Here access$4700 runs before the fields are filled, whereas the $17 callback calls it
        // after setting showingTrackInfo.
        Audioplayer_1617780350_f66902942e.access$4700(this.this$0);
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.item.location;
        Audioplayer_1617780350_f66902942e.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    final Audioplayer_1617780350_f66902942e this$0;
    final AudioItem item;
}
