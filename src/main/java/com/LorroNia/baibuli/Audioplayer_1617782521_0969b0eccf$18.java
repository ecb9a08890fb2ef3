/*
 * Runnable that shows dialog 2 for one AudioItem without any metadata. It closes dialog 3, takes
 * the title and path from the item, blanks artist, album, genre and comment, and sets
 * showingTrackInfo.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617782521_0969b0eccf$18
  implements Runnable
{
  final Audioplayer_1617782521_0969b0eccf this$0;
  final AudioItem val$item;

  Audioplayer_1617782521_0969b0eccf$18(Audioplayer_1617782521_0969b0eccf paramAudioplayer_1617782521_0969b0eccf, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1617782521_0969b0eccf;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1617782521_0969b0eccf.access$4500(this.this$0);
    // Unlike the TrackInfoCallback path, access$4700 runs here before the track fields are set.
    Audioplayer_1617782521_0969b0eccf.access$4700(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.val$item.path;
    Audioplayer_1617782521_0969b0eccf.access$4300(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
