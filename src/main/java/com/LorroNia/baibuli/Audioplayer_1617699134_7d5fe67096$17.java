/*
 * On track info for an item, removes dialog 3, clears the player listener, fills the title,
 * artist, album, genre, comment and path fields, setting the three tag fields to empty strings
 * when the track is null, then sets the player listener again, marks the info as loaded and shows
 * dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617699134_7d5fe67096$17 implements TrackInfoListener {
  final Audioplayer_1617699134_7d5fe67096 outer;
  final AudioItem item;

  Audioplayer_1617699134_7d5fe67096$17(Audioplayer_1617699134_7d5fe67096 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo track) {
    outer.removeDialog(3);
    outer.clearPlayerListener();
    outer.itemTitle = item.title;
    if (track != null) {
      outer.artist = track.artist;
      outer.album = track.album;
      outer.genre = track.genre;
    } else {
      outer.artist = "";
      outer.album = "";
      outer.genre = "";
    }
    outer.comment = "";
    outer.itemPath = item.path;
    outer.setPlayerListener();
    outer.trackInfoLoaded = true;
    outer.clearOptionsMenuDelayed();
    outer.showDialog(2);
  }
}
