/*
 * Removes dialog 3 and shows a long Toast with the unable_to_get_track_info string, using the
 * owner as the Context.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class ItemToastRunnable
  implements Runnable
{
  final Audioplayer_1617644160_b44352ea18 owner;
  
  ItemToastRunnable (Audioplayer_1617644160_b44352ea18 audio)
  {
    owner = audio;
  }

  @Override
  public final void run ()
  {
    owner.removeDialog (3);
    Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
