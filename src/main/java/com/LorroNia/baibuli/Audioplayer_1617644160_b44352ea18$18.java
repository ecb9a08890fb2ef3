/*
 * Shows dialog 2 for one AudioItem without track details. After removing dialog 3 it sets name and
 * path from the item and clears title, artist, album and comment. Unlike ItemTrackInfoListener, it
 * calls access$4700 before filling these fields.
 */
package com.LorroNia.baibuli;

final class ItemRefreshRunnable
  implements Runnable
{
  final Audioplayer_1617644160_b44352ea18 owner;
  final AudioItem item;
  
  ItemRefreshRunnable (Audioplayer_1617644160_b44352ea18 audio, AudioItem audioitem)
  {
    owner = audio;
    item = audioitem;
  }

  @Override
  public final void run ()
  {
    owner.removeDialog (3);
    Audioplayer_1617644160_b44352ea18.access$4500 (owner);
    Audioplayer_1617644160_b44352ea18.access$4700 (owner);
    owner.infoName = item.name;
    owner.infoTitle = "";
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoComment = "";
    owner.infoPath = item.path;
    Audioplayer_1617644160_b44352ea18.access$4300 (owner);
    owner.infoDialogShown = true;
    owner.showDialog (2);
  }
}
