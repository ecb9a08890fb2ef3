/*
 * Callback that runs when track metadata arrives: it closes dialog 3, fills the activity's info
 * fields and shows dialog 2. Title and path come from the item; artist, album and year come from
 * the TrackInfo; comment is blank. access$4700 runs after the fields are set and trackInfoShown is
 * true.
 */
package com.LorroNia.baibuli;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audioplayer_1617640361_ac61feedca this$0;
    final AudioItem val$item;

    TrackInfoLoadCallback(Audioplayer_1617640361_ac61feedca audioplayer_1617640361_ac61feedca, AudioItem audioItem) {
        this.this$0 = audioplayer_1617640361_ac61feedca;
        this.val$item = audioItem;
    }

    @Override // com.LorroNia.baibuli.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1617640361_ac61feedca.access$4500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null TrackInfo still opens the dialog, showing only the item's title and path, with
        // the other fields blank.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audioplayer_1617640361_ac61feedca.access$4300(this.this$0);
        this.this$0.trackInfoShown = true;
        Audioplayer_1617640361_ac61feedca.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
