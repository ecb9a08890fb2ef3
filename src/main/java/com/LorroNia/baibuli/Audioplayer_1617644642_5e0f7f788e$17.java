/*
 * Fills the player's track-info fields for one AudioItem when track info arrives, then removes
 * dialog 3, marks the info as loaded and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617644642_5e0f7f788e$17 implements TrackInfoCallback {
    final Audioplayer_1617644642_5e0f7f788e player;
    final AudioItem item;

    Audioplayer_1617644642_5e0f7f788e$17(Audioplayer_1617644642_5e0f7f788e mediaPlayer, AudioItem audio) {
        this.player = mediaPlayer;
        this.item = audio;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(3);
        Audioplayer_1617644642_5e0f7f788e.access$4500(this.player);
        this.player.infoTitle = this.item.title;
        // A null info still shows the dialog, with artist, album and genre blanked to empty
        // strings. Title and file name always come from the item, and the comment is always empty.
        if (info != null) {
            this.player.infoArtist = info.artist;
            this.player.infoAlbum = info.album;
            this.player.infoGenre = info.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoFileName = this.item.fileName;
        Audioplayer_1617644642_5e0f7f788e.access$4300(this.player);
        this.player.trackInfoLoaded = true;
        Audioplayer_1617644642_5e0f7f788e.access$4700(this.player);
        this.player.showDialog(2);
    }
}
