/*
 * Runnable that closes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617782521_0969b0eccf$19
  implements Runnable
{
  final Audioplayer_1617782521_0969b0eccf this$0;

  Audioplayer_1617782521_0969b0eccf$19(Audioplayer_1617782521_0969b0eccf paramAudioplayer_1617782521_0969b0eccf)
  {
    this.this$0 = paramAudioplayer_1617782521_0969b0eccf;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
