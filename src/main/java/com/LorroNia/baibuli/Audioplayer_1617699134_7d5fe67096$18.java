/*
 * Runnable that shows dialog 2 for an item with only its title and path, blanking artist, album,
 * genre and comment, after removing dialog 3 and resetting the player listener, the way a null
 * track does in the track-info listener.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617699134_7d5fe67096$18 implements Runnable {
  final Audioplayer_1617699134_7d5fe67096 outer;
  final AudioItem item;

  Audioplayer_1617699134_7d5fe67096$18(Audioplayer_1617699134_7d5fe67096 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.clearPlayerListener();
    outer.clearOptionsMenuDelayed();
    outer.itemTitle = item.title;
    outer.artist = "";
    outer.album = "";
    outer.genre = "";
    outer.comment = "";
    outer.itemPath = item.path;
    outer.setPlayerListener();
    outer.trackInfoLoaded = true;
    outer.showDialog(2);
  }
}
