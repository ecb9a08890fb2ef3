/*
 * Fills the outer activity's info fields for one audio item from the returned track info, then
 * closes dialog 3 and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617643669_ce14d9c6fa$17 implements TrackInfoCallback {
    final Audioplayer_1617643669_ce14d9c6fa outer;
    final AudioItem item;

    Audioplayer_1617643669_ce14d9c6fa$17(final Audioplayer_1617643669_ce14d9c6fa outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        Audioplayer_1617643669_ce14d9c6fa.access$4500(outer);

        // Use the track info if there is any, else leave the fields empty
        outer.infoTitle = item.title;
        // If the track info is null, artist, album and genre are set to empty strings; title and
        // URL always come from the item.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;

        Audioplayer_1617643669_ce14d9c6fa.access$4300(outer);

        // The flag is set after access$4300 runs, and access$4700 runs after it, the reverse of
        // the Runnable fallback's order.
        outer.metadataLoaded = true;

        Audioplayer_1617643669_ce14d9c6fa.access$4700(outer);
        outer.showDialog(2);
    }
}
