/*
 * Runnable that fills the player's info fields from the AudioItem alone, leaving artist, album,
 * genre and comment empty, then swaps dialog 3 for dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617644642_5e0f7f788e$18 implements Runnable {
    final Audioplayer_1617644642_5e0f7f788e player;
    final AudioItem item;

    Audioplayer_1617644642_5e0f7f788e$18(Audioplayer_1617644642_5e0f7f788e mediaPlayer, AudioItem audio) {
        this.player = mediaPlayer;
        this.item = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1617644642_5e0f7f788e.access$4500(this.player);
        // Unlike the TrackInfoCallback path, access$4700 runs here before the fields are set, not
        // after trackInfoLoaded is raised.
        Audioplayer_1617644642_5e0f7f788e.access$4700(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoFileName = this.item.fileName;
        Audioplayer_1617644642_5e0f7f788e.access$4300(this.player);
        this.player.trackInfoLoaded = true;
        this.player.showDialog(2);
    }
}
