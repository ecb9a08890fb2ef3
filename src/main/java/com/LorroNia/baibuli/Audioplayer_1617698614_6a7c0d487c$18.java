/*
 * Opens dialog 2 for one item with no track tags. It removes dialog 3, takes title and description
 * from the item, blanks artist, album, genre and comment, and marks the info as changed.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617698614_6a7c0d487c$18 implements Runnable {
    final Audioplayer_1617698614_6a7c0d487c activity;
    final AudioItem item;

    Audioplayer_1617698614_6a7c0d487c$18(Audioplayer_1617698614_6a7c0d487c audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1617698614_6a7c0d487c.access$4500(this.activity);
        // Unlike the TrackInfo callback, access$4700 runs here before the fields are set, not
        // after.
        Audioplayer_1617698614_6a7c0d487c.access$4700(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1617698614_6a7c0d487c.access$4300(this.activity);
        this.activity.infoChanged = true;
        this.activity.showDialog(2);
    }
}
