/*
 * After closing dialog 3, shows dialog 2 with only the item's title and location and every other
 * info field blank.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783135_f2fb8377f1$18 implements Runnable {
    final /* synthetic */ Audioplayer_1617783135_f2fb8377f1 activity;
    final /* synthetic */ AudioItem item;

    Audioplayer_1617783135_f2fb8377f1$18(Audioplayer_1617783135_f2fb8377f1 audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1617783135_f2fb8377f1.access$4500(this.activity);
        // Unlike the track-info callback, access$4700 runs here before the info fields are set
        // rather than after access$4300.
        Audioplayer_1617783135_f2fb8377f1.access$4700(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        Audioplayer_1617783135_f2fb8377f1.access$4300(this.activity);
        this.activity.showTrackInfo = true;
        this.activity.showDialog(2);
    }
}
