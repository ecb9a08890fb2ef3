/*
 * Shows the track-info dialog for a reloaded item when no track information is available. Dialog 3
 * is removed, title, artist, album and comment are blanked, and file name and description come
 * from the item. Unlike the listener variant, access$4700 is called before the fields are filled.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617781947_de8fd786b0$18 implements Runnable
{
    final AudioItem val$reloadItem;
    final Audioplayer_1617781947_de8fd786b0 this$0;
    
    Audioplayer_1617781947_de8fd786b0$18(final Audioplayer_1617781947_de8fd786b0 this$0, final AudioItem val$reloadItem) {
        this.this$0 = this$0;
        this.val$reloadItem = val$reloadItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1617781947_de8fd786b0.access$4500(this.this$0);
        Audioplayer_1617781947_de8fd786b0.access$4700(this.this$0);
        this.this$0.infoFileName = this.val$reloadItem.fileName;
        this.this$0.infoTitle = "";
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$reloadItem.description;
        Audioplayer_1617781947_de8fd786b0.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
