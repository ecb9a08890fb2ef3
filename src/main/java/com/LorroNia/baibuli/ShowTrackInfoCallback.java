/*
 * Completes a track-info request on the player: it removes dialog 3, ends the request, fills the
 * player's track fields from the audio item and the returned info, then applies them, prepares the
 * dialog and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    final Audioplayer outer;
    final AudioItem item;

    ShowTrackInfoCallback(Audioplayer outer, AudioItem audioitem) {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.trackTitle = item.title;
        // A null info still shows the dialog, with artist, album and genre left empty.
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackPath = item.path;
        outer.applyTrackInfo();
        outer.trackInfoLoaded = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
