/*
 * A Runnable that fills the activity's track-info fields from the item's title and URL only,
 * blanking artist, album, year and comment, then marks them ready and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617740133_ffef3a39e6$18 implements Runnable {
    final Audioplayer_1617740133_ffef3a39e6 outer;
    final AudioItem item;

    Audioplayer_1617740133_ffef3a39e6$18(Audioplayer_1617740133_ffef3a39e6 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1617740133_ffef3a39e6.access$4500(this.outer);
        // Unlike the callback that sets fields from a TrackInfo, access$4700 runs here before the
        // fields are set rather than after.
        Audioplayer_1617740133_ffef3a39e6.access$4700(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoComment = "";
        this.outer.trackInfoUrl = this.item.url;
        Audioplayer_1617740133_ffef3a39e6.access$4300(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
