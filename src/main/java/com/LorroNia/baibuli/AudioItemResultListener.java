/*
 * Passes a result loader's outcome back to the player: a successful load goes to applyMediaPlayer
 * with the stored item, while errors reach the player only as its last load error.
 */
package com.LorroNia.baibuli;

final class AudioItemResultListener implements ResultLoader.ResultListener {
  final Audioplayer_1617781080_7f6f48eb0e player;
  final AudioItem         item;

  AudioItemResultListener(
      final Audioplayer_1617781080_7f6f48eb0e player,
      final AudioItem item) {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public void onResult(final LoadResult result) {
    this.player.applyMediaPlayer(this.item, result);
  }
  
  @Override
  public void onError(final String error, final int reason) {
    // Only reason codes -3 and -1 keep the error text
    if ((reason == -3) || (reason == -1)) {
      this.player.lastLoadError = error;
    }
  }
}
