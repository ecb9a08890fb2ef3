/*
 * Callback that fills the player's info fields once track details arrive for one AudioItem, then
 * sets trackInfoReady and shows dialog 2 in place of dialog 3.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617739435_d239e98039$17 implements TrackInfoCallback {
    final Audioplayer_1617739435_d239e98039 this$0;
    final AudioItem item;

    Audioplayer_1617739435_d239e98039$17(Audioplayer_1617739435_d239e98039 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audioplayer_1617739435_d239e98039.access$4500(this$0);
        this$0.infoTitle = item.title;
        // A null trackInfo still leads to the dialog: artist, album and year become empty strings,
        // while title and file name still come from the item.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        }
        else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoFileName = item.fileName;
        Audioplayer_1617739435_d239e98039.access$4300(this$0);
        this$0.trackInfoReady = true;
        Audioplayer_1617739435_d239e98039.access$4700(this$0);
        this$0.showDialog(2);
    }

}
