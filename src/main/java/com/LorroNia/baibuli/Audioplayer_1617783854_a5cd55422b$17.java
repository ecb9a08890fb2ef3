/*
 * Fills the player's info dialog fields for one audio item from looked-up track details, then
 * shows dialog 2 in place of dialog 3.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783854_a5cd55422b$17
        implements TrackInfoCallback {
    final Audioplayer_1617783854_a5cd55422b audioplayer;
    final AudioItem item;

    Audioplayer_1617783854_a5cd55422b$17(Audioplayer_1617783854_a5cd55422b audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audioplayer.removeDialog(3);
        Audioplayer_1617783854_a5cd55422b.access$4500(audioplayer);
        audioplayer.dialogTitle = item.title;
        // Both branches assign artist, album and genre, so a null lookup shows blanks rather than
        // values left from an earlier item.
        if (info != null) {
            audioplayer.dialogArtist = info.artist;
            audioplayer.dialogAlbum = info.album;
            audioplayer.dialogGenre = info.genre;
        } else {
            audioplayer.dialogArtist = "";
            audioplayer.dialogAlbum = "";
            audioplayer.dialogGenre = "";
        }
        // Notes are always blank here; only the title and path come from the item itself.
        audioplayer.dialogNotes = "";
        audioplayer.dialogPath = item.path;

        Audioplayer_1617783854_a5cd55422b.access$4300(audioplayer);
        audioplayer.infoDialogShown = true;
        Audioplayer_1617783854_a5cd55422b.access$4700(audioplayer);
        audioplayer.showDialog(2);
    }
}
