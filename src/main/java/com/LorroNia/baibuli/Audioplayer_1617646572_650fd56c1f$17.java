/*
 * Builds the track info shown for one item: the item's title and location go into the player's
 * info fields, together with the artist, album and genre from the lookup result. Dialog 3 is
 * removed first, and every info field is assigned before infoDialogShown is set and showDialog(2)
 * is called.
 */
package com.LorroNia.baibuli;

/* Track info handler.  Fills in the track info fields (empty when no info was found) and shows
 * the track info dialog. */

final class Audioplayer_1617646572_650fd56c1f$17
  implements TrackInfoCallback
{
  final Audioplayer_1617646572_650fd56c1f this$0;
  final AudioItem val$item;

  Audioplayer_1617646572_650fd56c1f$17(Audioplayer_1617646572_650fd56c1f player, AudioItem item)
  {
    this.this$0 = player;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Audioplayer_1617646572_650fd56c1f.access$4500(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    // The comment field is cleared even when track info was found, because TrackInfo supplies no
    // comment here.
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.val$item.location;
    Audioplayer_1617646572_650fd56c1f.access$4300(this.this$0);
    this.this$0.infoDialogShown = true;
    Audioplayer_1617646572_650fd56c1f.access$4700(this.this$0);
    this.this$0.showDialog(2);
  }
}
