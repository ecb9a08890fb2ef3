/*
 * Fills the player's track fields from the info returned for one audio item, then removes dialog 3
 * and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617650252_842eb1f890$17 implements TrackInfoCallback
{
    final Audioplayer_1617650252_842eb1f890 outer;
    final AudioItem audioItem;
    
    Audioplayer_1617650252_842eb1f890$17(final Audioplayer_1617650252_842eb1f890 audioplayer_842eb1f890, final AudioItem audioItem) {
        super();
        this.outer = audioplayer_842eb1f890;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1617650252_842eb1f890.access$4500(this.outer);
        // The title always comes from the audio item, never from the returned info.
        this.outer.trackTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        }
        else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        // The comment is cleared in both cases, since nothing from the returned info is read into
        // it.
        this.outer.trackComment = "";
        this.outer.trackPath = this.audioItem.path;
        Audioplayer_1617650252_842eb1f890.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        Audioplayer_1617650252_842eb1f890.access$4700(this.outer);
        this.outer.showDialog(2);
    }
}
