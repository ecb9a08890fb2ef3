/*
 * Handles the track info for one item. It closes dialog 3 and the lookup, fills the player's info
 * fields, applies them, and then opens dialog 2 in editing mode.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617645947_a6f5972548$17 implements TrackInfoCallback
{
  final Audioplayer_1617645947_a6f5972548 audioplayer;
  final AudioItem item;

  Audioplayer_1617645947_a6f5972548$17(Audioplayer_1617645947_a6f5972548 audioplayer, AudioItem item)
  {
    this.audioplayer = audioplayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audioplayer.removeDialog(3);
    this.audioplayer.dismissLookup();
    // The title and path always come from the item. Only the artist, album and genre come from the
    // lookup, and they are blank when trackInfo is null.
    this.audioplayer.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audioplayer.infoArtist = trackInfo.artist;
      this.audioplayer.infoAlbum = trackInfo.album;
      this.audioplayer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.audioplayer.infoArtist = "";
      this.audioplayer.infoAlbum = "";
      this.audioplayer.infoGenre = "";
    }
    // The comment is cleared whether or not any info arrived.
    this.audioplayer.infoComment = "";
    this.audioplayer.infoPath = this.item.path;
    this.audioplayer.applyTrackInfo();
    this.audioplayer.editingTrackInfo = true;
    this.audioplayer.prepareTrackInfoDialog();
    this.audioplayer.showDialog(2);
  }
}
