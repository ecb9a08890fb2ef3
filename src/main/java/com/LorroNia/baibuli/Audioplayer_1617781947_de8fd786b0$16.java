/*
 * Passes a preview item's load result back to the enclosing player and records error text from
 * messages. onMessage keeps the text in errorMessage only for codes -3 and -1 and ignores every
 * other code, leaving the field unchanged.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617781947_de8fd786b0$16 implements ResultLoader.ResultListener
{
    final AudioItem val$previewItem;
    final Audioplayer_1617781947_de8fd786b0 this$0;
    
    Audioplayer_1617781947_de8fd786b0$16(final Audioplayer_1617781947_de8fd786b0 this$0, final AudioItem previewItem) {
        this.this$0 = this$0;
        this.val$previewItem = previewItem;
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        Audioplayer_1617781947_de8fd786b0.access$2900(this.this$0, this.val$previewItem, loadResult);
    }
    
    @Override
    public final void onMessage(final String message, final int code) {
        if (code == -3 || code == -1) {
            this.this$0.errorMessage = message;
        }
    }
}
