/*
 * Fills the activity's track info fields for one item once track info arrives, then removes dialog
 * 3 and shows dialog 2. Title and description always come from the item. Artist, album and genre
 * come from the TrackInfo, or become empty strings when it is null, and the comment is always
 * cleared.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617698614_6a7c0d487c$17 implements TrackInfoCallback {
    final Audioplayer_1617698614_6a7c0d487c activity;
    final AudioItem item;

    Audioplayer_1617698614_6a7c0d487c$17(Audioplayer_1617698614_6a7c0d487c audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1617698614_6a7c0d487c.access$4500(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, just with blank tag fields.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1617698614_6a7c0d487c.access$4300(this.activity);
        this.activity.infoChanged = true;
        Audioplayer_1617698614_6a7c0d487c.access$4700(this.activity);
        this.activity.showDialog(2);
    }
}
