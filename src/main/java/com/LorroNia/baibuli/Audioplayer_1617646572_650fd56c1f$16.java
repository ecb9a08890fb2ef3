package com.LorroNia.baibuli;

/* Listener for the result of loading the data of an audio item. */

final class Audioplayer_1617646572_650fd56c1f$16
  implements LookupCallbacks.LoadListener
{
  final Audioplayer_1617646572_650fd56c1f this$0;
  final AudioItem val$item;

  Audioplayer_1617646572_650fd56c1f$16(Audioplayer_1617646572_650fd56c1f player, AudioItem item)
  {
    this.this$0 = player;
    this.val$item = item;
  }

  @Override
  public final void onLoadResult(LoadResult result)
  {
    Audioplayer_1617646572_650fd56c1f.access$2900(this.this$0, this.val$item, result);
  }

  /**
   * Only codes -3 and -1 keep their message.
   */
  @Override
  public final void onLoadError(String message, int code)
  {
    // Remember the message for these error codes
    if ((code == -3) || (code == -1))
    {
      this.this$0.loadErrorMessage = message;
      // The message for any other code is dropped.
      return;
    }
  }
}
