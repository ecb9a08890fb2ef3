/*
 * Receives track info for one AudioItem and fills the outer activity's info fields from it, then
 * removes dialog 3 and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617778955_4d6d6bfc05$17 implements TrackInfoListener
{
    final Audioplayer_1617778955_4d6d6bfc05 outer;
    final AudioItem audioItem;
    
    Audioplayer_1617778955_4d6d6bfc05$17(final Audioplayer_1617778955_4d6d6bfc05 this$0, final AudioItem audioItem) {
        outer = this$0;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1617778955_4d6d6bfc05.access$4500(outer);
        // Title and description always come from the AudioItem; only album, artist and genre are
        // taken from trackInfo.
        outer.infoTitle = audioItem.title;
        // With null trackInfo these three fields are set to empty strings, so values left over
        // from an earlier item are not shown.
        if (trackInfo != null) {
            outer.infoAlbum = trackInfo.album;
            outer.infoArtist = trackInfo.artist;
            outer.infoGenre = trackInfo.genre;
        }
        else {
            outer.infoAlbum = "";
            outer.infoArtist = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        // Unlike the Runnable in $18, this calls access$4700 only after all the fields are filled
        // and showingTrackInfo is set.
        Audioplayer_1617778955_4d6d6bfc05.access$4300(outer);
        this.outer.showingTrackInfo = true;
        Audioplayer_1617778955_4d6d6bfc05.access$4700(outer);
        this.outer.showDialog(2);
    }
}
