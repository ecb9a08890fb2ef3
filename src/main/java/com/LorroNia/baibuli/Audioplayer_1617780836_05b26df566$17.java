/*
 * Callback that, once track details arrive, fills the activity's info fields from the captured
 * item and the result, then replaces dialog 3 with dialog 2.
 */
package com.LorroNia.baibuli;

/**
 * Executes the action necessary to display the track information to the user.
 */
final class Audioplayer_1617780836_05b26df566$17 implements TrackInfoCallback {
    final/* synthetic */ Audioplayer_1617780836_05b26df566 this$0;
    final/* synthetic */ AudioItem val$item;

    Audioplayer_1617780836_05b26df566$17(Audioplayer_1617780836_05b26df566 paramAudioplayer_1617780836_05b26df566, AudioItem paramAudioItem) {
        this.this$0 = paramAudioplayer_1617780836_05b26df566;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1617780836_05b26df566.access$4500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null result still leads to the dialog being shown, with artist, album and genre set to
        // empty strings; title and path always come from the item, not the result.
        if (paramTrackInfo != null) {
            this.this$0.infoArtist = paramTrackInfo.artist;
            this.this$0.infoAlbum = paramTrackInfo.album;
            this.this$0.infoGenre = paramTrackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audioplayer_1617780836_05b26df566.access$4300(this.this$0);
        // The ready flag is raised only after every info field is filled, and before dialog 2 is
        // requested.
        this.this$0.infoReady = true;
        Audioplayer_1617780836_05b26df566.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
