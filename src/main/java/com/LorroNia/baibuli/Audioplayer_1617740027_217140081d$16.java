/*
 * Handles the result of loading val$item through TrackLoader: a successful LoadResult goes with
 * the item to access$2900 on this$0, while an error only stores its message, and other error codes
 * are dropped silently.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617740027_217140081d$16 implements TrackLoader.LoadListener {
  final Audioplayer_1617740027_217140081d this$0;
  final AudioItem val$item;

  Audioplayer_1617740027_217140081d$16(Audioplayer_1617740027_217140081d this$0, AudioItem item) {
    this.this$0 = this$0;
    this.val$item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result) {
    Audioplayer_1617740027_217140081d.access$2900(this$0, val$item, result);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only these two codes keep the message.
    if (code == -3 || code == -1)
      this$0.errorMessage = message; 
  }
}
