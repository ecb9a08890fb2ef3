/*
 * Runnable that closes dialog 3 on the activity, calls its access$4500 and access$4700, and shows
 * dialog 2 with details taken from the item alone. It copies the title and path, leaves artist,
 * album, year and comment blank, then calls access$4300 and sets trackInfoShown before the dialog
 * opens.
 */
package com.LorroNia.baibuli;

final class TrackInfoFallback implements Runnable {
    final Audioplayer_1617640361_ac61feedca this$0;
    final AudioItem val$item;

    TrackInfoFallback(Audioplayer_1617640361_ac61feedca audioplayer_1617640361_ac61feedca, AudioItem audioItem) {
        this.this$0 = audioplayer_1617640361_ac61feedca;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1617640361_ac61feedca.access$4500(this.this$0);
        Audioplayer_1617640361_ac61feedca.access$4700(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audioplayer_1617640361_ac61feedca.access$4300(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
