/*
 * Listener for one item's info load: a result is passed to showAudioItemInfo on the outer player
 * along with the item, and only error codes -3 and -1 store their message in errorText.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617699134_7d5fe67096$16 implements ItemInfoLoader.Listener {

  final Audioplayer_1617699134_7d5fe67096 outer;
  final AudioItem item;
  Audioplayer_1617699134_7d5fe67096$16(Audioplayer_1617699134_7d5fe67096 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(ItemInfo result) {
    outer.showAudioItemInfo(item, result);
  }

  @Override
  public final void onError(String message, int code) {
    if (code == -3 || code == -1) {
      outer.errorText = message;
    }
  }

}
