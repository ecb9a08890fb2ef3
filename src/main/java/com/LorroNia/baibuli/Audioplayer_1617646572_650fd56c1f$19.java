/*
 * Removes dialog 3 and reports that track info is unavailable with a toast.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617646572_650fd56c1f$19 implements Runnable
{
  final Audioplayer_1617646572_650fd56c1f this$0;

  Audioplayer_1617646572_650fd56c1f$19(Audioplayer_1617646572_650fd56c1f player)
  {
    this.this$0 = player;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
