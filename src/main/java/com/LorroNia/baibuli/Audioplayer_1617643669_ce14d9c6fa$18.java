package com.LorroNia.baibuli;

/**
 * Fills the outer info fields from the item alone, leaving artist, album, genre and comment empty,
 * then closes dialog 3 and shows dialog 2.
 */
final class Audioplayer_1617643669_ce14d9c6fa$18 implements Runnable {
    final Audioplayer_1617643669_ce14d9c6fa outer;
    final AudioItem item;

    Audioplayer_1617643669_ce14d9c6fa$18(final Audioplayer_1617643669_ce14d9c6fa outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Audioplayer_1617643669_ce14d9c6fa.access$4500(outer);
        // Here access$4700 runs before the fields are filled and before metadataLoaded is set,
        // unlike the track-info callback.
        Audioplayer_1617643669_ce14d9c6fa.access$4700(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;

        Audioplayer_1617643669_ce14d9c6fa.access$4300(outer);

        outer.metadataLoaded = true;

        outer.showDialog(2);
    }
}
