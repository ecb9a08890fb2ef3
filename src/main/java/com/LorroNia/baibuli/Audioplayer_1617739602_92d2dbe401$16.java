package com.LorroNia.baibuli;

/**
 * Listener that to be informed of the results of an AudioItem
 * load.
 */
final class Audioplayer_1617739602_92d2dbe401$16 implements AudioItemLoader.LoadListener {

    final Audioplayer_1617739602_92d2dbe401 this$0;

    /**
     * Temporary holding of the AudioItem we're loading.
     */
    final AudioItem item;

    
    Audioplayer_1617739602_92d2dbe401$16(Audioplayer_1617739602_92d2dbe401 audioplayer_1617739602_92d2dbe401, AudioItem item)
    {
      this.this$0 = audioplayer_1617739602_92d2dbe401;
		this.item = item;
    }
	
	@Override
	 public final void onResult(LoadResult result) {
        // Hands over the item captured at construction along with the result.
        Audioplayer_1617739602_92d2dbe401.applyLoadResult(this.this$0,item, result);
    }
	
	@Override
	public final void onError(String message, int statusCode) {
        // Only codes -3 and -1 update lastErrorMessage. Any other code is dropped and the earlier
        // message kept.
        if (statusCode == -3 || statusCode == -1) {

            this.this$0.lastErrorMessage = message;
        }
    }

}
