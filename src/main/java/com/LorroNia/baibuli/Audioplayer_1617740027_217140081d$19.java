/*
 * Closes dialog 3 and shows a long toast that the track info could not be fetched; no track fields
 * change.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class Audioplayer_1617740027_217140081d$19 implements Runnable {
  final Audioplayer_1617740027_217140081d this$0;

  Audioplayer_1617740027_217140081d$19(Audioplayer_1617740027_217140081d this$0) {
    this.this$0 = this$0;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
