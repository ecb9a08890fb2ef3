/*
 * Track-info callback for one AudioItem that closes dialog 3, fills the activity's track fields
 * and then opens dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617782521_0969b0eccf$17
  implements TrackInfoCallback
{
  final Audioplayer_1617782521_0969b0eccf this$0;
  final AudioItem val$item;

  Audioplayer_1617782521_0969b0eccf$17(Audioplayer_1617782521_0969b0eccf paramAudioplayer_1617782521_0969b0eccf, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1617782521_0969b0eccf;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audioplayer_1617782521_0969b0eccf.access$4500(this.this$0);
    // The title and path always come from the captured item, never from the TrackInfo.
    this.this$0.trackTitle = this.val$item.title;
    // A null result still shows the dialog; artist, album and genre become empty strings, so
    // values from an earlier track do not remain.
    if (paramTrackInfo != null)
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.val$item.path;
    // All track fields are assigned before access$4300 and showDialog(2) run, so both see the new
    // values.
    Audioplayer_1617782521_0969b0eccf.access$4300(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audioplayer_1617782521_0969b0eccf.access$4700(this.this$0);
    this.this$0.showDialog(2);
  }
}
