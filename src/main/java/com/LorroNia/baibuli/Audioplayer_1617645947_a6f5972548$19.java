/*
 * Closes dialog 3 and tells the user that the track info could not be obtained.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617645947_a6f5972548$19 implements Runnable
{
  final Audioplayer_1617645947_a6f5972548 audioplayer;

  Audioplayer_1617645947_a6f5972548$19(Audioplayer_1617645947_a6f5972548 audioplayer)
  {
    this.audioplayer = audioplayer;
  }

  @Override
  public final void run()
  {
    this.audioplayer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
  }
}
