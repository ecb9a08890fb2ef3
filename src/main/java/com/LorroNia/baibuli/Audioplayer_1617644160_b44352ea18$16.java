/*
 * Passes each load result, with the AudioItem this listener was built for, to access$2900 on its
 * Audioplayer_1617644160_b44352ea18 owner. Message text arriving with code -3 or -1 is stored as
 * the owner's errorMessage.
 */
package com.LorroNia.baibuli;

final class ItemResultListener
  implements LoadResultRequest.ResultListener
{
  final Audioplayer_1617644160_b44352ea18 owner;
  final AudioItem item;
  
  ItemResultListener (Audioplayer_1617644160_b44352ea18 audio, AudioItem audioitem)
  {
    owner = audio;
    item = audioitem;
  }

  @Override
  public final void onResult (LoadResult loadresult)
  {
    Audioplayer_1617644160_b44352ea18.access$2900 (owner, item, loadresult);
  }

  @Override
  public final void onMessage (String s, int i)
  {
    if (i == -3 || i == -1)
      owner.errorMessage = s; 
  }
}
