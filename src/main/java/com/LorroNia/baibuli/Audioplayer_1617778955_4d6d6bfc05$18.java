/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, with album,
 * artist, genre and comment set to empty strings, after removing dialog 3.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617778955_4d6d6bfc05$18 implements Runnable
{
    final Audioplayer_1617778955_4d6d6bfc05 outer;
    final AudioItem audioItem;
    
    Audioplayer_1617778955_4d6d6bfc05$18(final Audioplayer_1617778955_4d6d6bfc05 this$0, final AudioItem audioItem) {
        outer = this$0;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1617778955_4d6d6bfc05.access$4500(outer);
        // Here access$4700 runs before the info fields are filled, whereas the track-info listener
        // in $17 calls it after them.
        Audioplayer_1617778955_4d6d6bfc05.access$4700(outer);
        outer.infoTitle = audioItem.title;
        outer.infoAlbum = "";
        outer.infoArtist = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        Audioplayer_1617778955_4d6d6bfc05.access$4300(outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
