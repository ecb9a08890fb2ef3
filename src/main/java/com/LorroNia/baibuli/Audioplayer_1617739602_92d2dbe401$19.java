/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved; it holds
 * nothing but the owning player.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

/**
 * Runnable that alerts the user that track info couldn't be
 * retrieved.
 */
final class Audioplayer_1617739602_92d2dbe401$19 implements Runnable {
    final Audioplayer_1617739602_92d2dbe401 this$0;

    Audioplayer_1617739602_92d2dbe401$19(Audioplayer_1617739602_92d2dbe401 audioplayer_1617739602_92d2dbe401)
    {
      this.this$0 = audioplayer_1617739602_92d2dbe401;
    }


    @Override
    public final void run() {
      this.this$0.removeDialog(3);
      // The player activity serves as the toast's context.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
