/*
 * Fills the owning player's track fields when a track info lookup completes and then shows the
 * track info dialog.
 */
package com.LorroNia.baibuli;

/**
 * 
 * Call back for track info load.
 */
final class Audioplayer_1617739602_92d2dbe401$17 implements TrackInfoCallback {
    final Audioplayer_1617739602_92d2dbe401 this$0;

    /**
     * Temporarily saved track for later use.
     */
    final AudioItem track;
    
    Audioplayer_1617739602_92d2dbe401$17(Audioplayer_1617739602_92d2dbe401 audioplayer_1617739602_92d2dbe401, AudioItem track)
    {
      this.this$0 = audioplayer_1617739602_92d2dbe401;
		this.track = track;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and old fields cleared before new values are written.
        this.this$0.removeDialog(3);

        Audioplayer_1617739602_92d2dbe401.clearTrackInfo(this.this$0);
        this.this$0.trackTitle = track.title;

        // A null result still opens the dialog, with artist, album and genre set to empty strings.
        if (trackInfo != null)
        {
          this.this$0.trackArtist = trackInfo.artist;
          this.this$0.trackAlbum = trackInfo.album;
          this.this$0.trackGenre = trackInfo.genre;
        }
        else
        {
          this.this$0.trackArtist = "";
          this.this$0.trackAlbum = "";
          this.this$0.trackGenre = "";
        }

        // The comment field is always emptied, because TrackInfo supplies no comment here.
        this.this$0.trackComment = "";
        this.this$0.trackLocation = track.location;

        // Fields are refreshed and trackInfoLoaded set before prepareDialog and showDialog(2) run.
        Audioplayer_1617739602_92d2dbe401.refreshTrackFields(this.this$0);

        this.this$0.trackInfoLoaded = true;
        Audioplayer_1617739602_92d2dbe401.prepareDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
