/*
 * Shows the info dialog for one audio item without any track details, replacing dialog 3 with
 * dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783854_a5cd55422b$18
        implements Runnable {
    final Audioplayer_1617783854_a5cd55422b audioplayer;
    final AudioItem item;

    Audioplayer_1617783854_a5cd55422b$18(Audioplayer_1617783854_a5cd55422b audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_1617783854_a5cd55422b.access$4500(audioplayer);
        Audioplayer_1617783854_a5cd55422b.access$4700(audioplayer);
        // Artist, album, genre and notes are cleared so nothing from an earlier item remains; only
        // title and path are filled, from the item.
        audioplayer.dialogTitle = item.title;
        audioplayer.dialogArtist = "";
        audioplayer.dialogAlbum = "";
        audioplayer.dialogGenre = "";
        audioplayer.dialogNotes = "";
        audioplayer.dialogPath = item.path;
        Audioplayer_1617783854_a5cd55422b.access$4300(audioplayer);
        audioplayer.infoDialogShown = true;
        audioplayer.showDialog(2);
    }
}
