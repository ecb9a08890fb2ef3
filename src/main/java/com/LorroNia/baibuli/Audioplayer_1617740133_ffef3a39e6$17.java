/*
 * A track-info callback that removes dialog 3, fills the activity's trackInfo fields from the item
 * and the returned TrackInfo, then marks them ready and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617740133_ffef3a39e6$17 implements TrackInfoCallback {
    final Audioplayer_1617740133_ffef3a39e6 outer;
    final AudioItem item;

    Audioplayer_1617740133_ffef3a39e6$17(Audioplayer_1617740133_ffef3a39e6 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1617740133_ffef3a39e6.access$4500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null, and
        // the comment is emptied in both cases.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoComment = "";
        this.outer.trackInfoUrl = this.item.url;
        Audioplayer_1617740133_ffef3a39e6.access$4300(this.outer);
        // trackInfoReady is set only after every field is filled, before access$4700 and
        // showDialog(2).
        this.outer.trackInfoReady = true;
        Audioplayer_1617740133_ffef3a39e6.access$4700(this.outer);
        this.outer.showDialog(2);
    }
}
