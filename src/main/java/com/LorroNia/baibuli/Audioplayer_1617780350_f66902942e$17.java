/*
 * Track info callback that removes dialog 3, fills the activity's info fields for one item, sets
 * showingTrackInfo and then shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617780350_f66902942e$17 implements TrackInfoCallback {
    Audioplayer_1617780350_f66902942e$17(Audioplayer_1617780350_f66902942e activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.this$0.removeDialog(3);
        Audioplayer_1617780350_f66902942e.access$4500(this.this$0);
        this.this$0.infoTitle = this.item.title;

        // Title and location always come from the item, so they appear even when no track info
        // came back.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        } else {
            // A null result blanks artist, album and genre instead of leaving values from an
            // earlier item.
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }

        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.item.location;
        Audioplayer_1617780350_f66902942e.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1617780350_f66902942e.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }

    final Audioplayer_1617780350_f66902942e this$0;
    final AudioItem item;
}
