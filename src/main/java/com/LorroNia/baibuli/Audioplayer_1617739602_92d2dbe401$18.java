/*
 * Opens the track info dialog for one item with only its title and location filled in, so it can
 * be used when no lookup result is available.
 */
package com.LorroNia.baibuli;

/**
 * Runnable that shows the Track Info dialog.
 */
final class Audioplayer_1617739602_92d2dbe401$18 implements Runnable {
    final Audioplayer_1617739602_92d2dbe401 this$0;

    /**
     * Holding the AudioItem for which the dialog is to be shown.
     */
    final AudioItem track;
    
    Audioplayer_1617739602_92d2dbe401$18(Audioplayer_1617739602_92d2dbe401 audioplayer_1617739602_92d2dbe401, AudioItem item)
    {
      this.this$0 = audioplayer_1617739602_92d2dbe401;
		track = item;
    }


    @Override
    public final void run() {
      this.this$0.removeDialog(3);

      Audioplayer_1617739602_92d2dbe401.clearTrackInfo(this.this$0);
      // Unlike the callback in $17, prepareDialog runs here before the fields are assigned and
      // refreshed.
      Audioplayer_1617739602_92d2dbe401.prepareDialog(this.this$0);
      this.this$0.trackTitle = track.title;

      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";

      this.this$0.trackComment = "";
      this.this$0.trackLocation = track.location;

      Audioplayer_1617739602_92d2dbe401.refreshTrackFields(this.this$0);
      
        // Marked loaded although artist, album, genre and comment all stay empty.
        this.this$0.trackInfoLoaded = true;
      this.this$0.showDialog(2);
    }
}
