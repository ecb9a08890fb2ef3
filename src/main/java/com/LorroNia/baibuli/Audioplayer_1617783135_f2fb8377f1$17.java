/*
 * When track details arrive, closes dialog 3, fills the activity's info fields from the details
 * and the captured AudioItem, then shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617783135_f2fb8377f1$17 implements TrackInfoCallback {
    final /* synthetic */ Audioplayer_1617783135_f2fb8377f1 activity;
    final /* synthetic */ AudioItem item;

    Audioplayer_1617783135_f2fb8377f1$17(Audioplayer_1617783135_f2fb8377f1 audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1617783135_f2fb8377f1.access$4500(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with artist, album and genre blanked instead of
        // keeping values from an earlier track.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // Comment is always blanked, and title and location always come from the item, whatever
        // the lookup returned.
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        Audioplayer_1617783135_f2fb8377f1.access$4300(this.activity);
        this.activity.showTrackInfo = true;
        Audioplayer_1617783135_f2fb8377f1.access$4700(this.activity);
        this.activity.showDialog(2);
    }
}
