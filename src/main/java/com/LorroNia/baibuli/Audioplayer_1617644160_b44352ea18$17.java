/*
 * Fills the owner's info fields for one AudioItem and then shows dialog 2, after removing dialog
 * 3. Name and path come from the item. Title, artist and album come from trackinfo, or become
 * empty strings when it is null, and the comment is always cleared.
 */
package com.LorroNia.baibuli;

final class ItemTrackInfoListener
  implements TrackInfoListener
{
  final Audioplayer_1617644160_b44352ea18 owner;
  final AudioItem item;
  
  ItemTrackInfoListener (Audioplayer_1617644160_b44352ea18 audio, AudioItem audioitem)
  {
    owner = audio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo (TrackInfo trackinfo)
  {
    owner.removeDialog (3);
    Audioplayer_1617644160_b44352ea18.access$4500 (owner);
    owner.infoName = item.name;
    if (trackinfo != null)
      {
        owner.infoTitle = trackinfo.title;
        owner.infoArtist = trackinfo.artist;
        owner.infoAlbum = trackinfo.album;
      } 
    else
      {
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
      } 
    owner.infoComment = "";
    owner.infoPath = item.path;
    Audioplayer_1617644160_b44352ea18.access$4300 (owner);
    owner.infoDialogShown = true;
    Audioplayer_1617644160_b44352ea18.access$4700 (owner);
    owner.showDialog (2);
  }
}
