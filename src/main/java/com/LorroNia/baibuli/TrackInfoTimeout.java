/*
 * Ends a track-info request using only the audio item's title and path, with empty artist, album
 * and genre; unlike ShowTrackInfoCallback, it prepares the dialog before the fields are set.
 */
package com.LorroNia.baibuli;

final class TrackInfoTimeout implements Runnable {
    final Audioplayer outer;
    final AudioItem item;

    TrackInfoTimeout(Audioplayer outer, AudioItem audioitem) {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        outer.applyTrackInfo();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
