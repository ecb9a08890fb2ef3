/*
 * Opens the track info editor for one item without lookup data. It closes dialog 3 and the lookup,
 * fills the title and path from the item, blanks the other fields, and shows dialog 2 in editing
 * mode.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617645947_a6f5972548$18 implements Runnable
{
  final Audioplayer_1617645947_a6f5972548 audioplayer;
  final AudioItem item;

  Audioplayer_1617645947_a6f5972548$18(Audioplayer_1617645947_a6f5972548 audioplayer, AudioItem item)
  {
    this.audioplayer = audioplayer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audioplayer.removeDialog(3);
    this.audioplayer.dismissLookup();
    // Unlike the callback in $17, this prepares the dialog before the fields are filled, rather
    // than after applyTrackInfo.
    this.audioplayer.prepareTrackInfoDialog();
    this.audioplayer.infoTitle = this.item.title;
    this.audioplayer.infoArtist = "";
    this.audioplayer.infoAlbum = "";
    this.audioplayer.infoGenre = "";
    this.audioplayer.infoComment = "";
    this.audioplayer.infoPath = this.item.path;
    this.audioplayer.applyTrackInfo();
    this.audioplayer.editingTrackInfo = true;
    this.audioplayer.showDialog(2);
  }
}
