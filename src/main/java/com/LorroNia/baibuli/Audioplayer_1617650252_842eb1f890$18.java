/*
 * Shows dialog 2 for one audio item with only its title and path filled in, after first removing
 * dialog 3.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617650252_842eb1f890$18 implements Runnable
{
    final Audioplayer_1617650252_842eb1f890 outer;
    final AudioItem audioItem;
    
    Audioplayer_1617650252_842eb1f890$18(final Audioplayer_1617650252_842eb1f890 audioplayer_842eb1f890, final AudioItem audioItem) {
        super();
        this.outer = audioplayer_842eb1f890;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1617650252_842eb1f890.access$4500(this.outer);
        Audioplayer_1617650252_842eb1f890.access$4700(this.outer);
        this.outer.trackTitle = this.audioItem.title;
        // No track info is available here, unlike the callback that receives it, so artist, album,
        // year and comment are blanked and earlier values are not left behind.
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackComment = "";
        this.outer.trackPath = this.audioItem.path;
        Audioplayer_1617650252_842eb1f890.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
