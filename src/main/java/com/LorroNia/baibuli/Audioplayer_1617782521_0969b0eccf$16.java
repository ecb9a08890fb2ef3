/*
 * Receives the outcome of a lookup started for one AudioItem on behalf of one
 * Audioplayer_1617782521_0969b0eccf. Some error messages are kept in the activity's
 * lookupErrorMessage and all other errors are dropped. A result is forwarded, together with the
 * captured item, to access$2900.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617782521_0969b0eccf$16
  implements LookupCallbacks.LoadListener
{
  final Audioplayer_1617782521_0969b0eccf this$0;
  final AudioItem val$item;

  Audioplayer_1617782521_0969b0eccf$16(Audioplayer_1617782521_0969b0eccf paramAudioplayer_1617782521_0969b0eccf, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1617782521_0969b0eccf;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 are remembered
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lookupErrorMessage = paramString;
  }

  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    Audioplayer_1617782521_0969b0eccf.access$2900(this.this$0, this.val$item, paramLoadResult);
  }
}
