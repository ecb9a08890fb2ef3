/*
 * Removes the player's dialog 3 and shows a long toast saying track info could not be obtained,
 * using the player as the toast's context.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audioplayer_1617781080_7f6f48eb0e player;

  TrackInfoErrorTask(final Audioplayer_1617781080_7f6f48eb0e player) {
    this.player = player;
  }
  
  @Override
  public void run() {
    this.player.removeDialog(3);
    Toast.makeText(
        this.player,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
