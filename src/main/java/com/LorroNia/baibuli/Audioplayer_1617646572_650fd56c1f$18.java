/*
 * Fills the same info fields as the track info callback, but with only the item's title and
 * location, leaving artist, album, genre and comment empty. Unlike that callback, access$4700 runs
 * here before the fields are assigned.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617646572_650fd56c1f$18 implements Runnable
{
  final Audioplayer_1617646572_650fd56c1f this$0;
  final AudioItem val$item;

  Audioplayer_1617646572_650fd56c1f$18(Audioplayer_1617646572_650fd56c1f player, AudioItem item)
  {
    this.this$0 = player;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1617646572_650fd56c1f.access$4500(this.this$0);
    Audioplayer_1617646572_650fd56c1f.access$4700(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.val$item.location;
    Audioplayer_1617646572_650fd56c1f.access$4300(this.this$0);
    this.this$0.infoDialogShown = true;
    this.this$0.showDialog(2);
  }
}
