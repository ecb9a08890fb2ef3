/*
 * Fills the enclosing player's track-info fields for a reloaded item once track information
 * arrives, then shows dialog 2 after removing dialog 3. Title, artist and album come from the
 * TrackInfo, or become empty strings when it is null. The comment is always cleared, while file
 * name and description always come from the item. showingTrackInfo is set before the last outer
 * call and showDialog.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617781947_de8fd786b0$17 implements TrackInfoListener
{
    final AudioItem val$reloadItem;
    final Audioplayer_1617781947_de8fd786b0 this$0;
    
    Audioplayer_1617781947_de8fd786b0$17(final Audioplayer_1617781947_de8fd786b0 this$0, final AudioItem val$reloadItem) {
        this.this$0 = this$0;
        this.val$reloadItem = val$reloadItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1617781947_de8fd786b0.access$4500(this.this$0);
        this.this$0.infoFileName = this.val$reloadItem.fileName;
        if (trackInfo != null) {
            this.this$0.infoTitle = trackInfo.title;
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
        }
        else {
            this.this$0.infoTitle = "";
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$reloadItem.description;
        Audioplayer_1617781947_de8fd786b0.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1617781947_de8fd786b0.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
