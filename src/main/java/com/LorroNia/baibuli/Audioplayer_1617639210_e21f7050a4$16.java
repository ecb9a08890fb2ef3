/*
 * Hands a load outcome for one audio item back to its player: a result goes to handleLoadResult
 * with the stored owner and item, and an error may record its message on the owner.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617639210_e21f7050a4$16 implements ResultLoader.ResultListener
{
    final Audioplayer_1617639210_e21f7050a4          owner;
    final AudioItem item;
    
    Audioplayer_1617639210_e21f7050a4$16(Audioplayer_1617639210_e21f7050a4 audioplayer_1617639210_e21f7050a4, AudioItem audioItem) {
        super();
        this.owner = audioplayer_1617639210_e21f7050a4;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(LoadResult loadResult) {
        Audioplayer_1617639210_e21f7050a4.handleLoadResult(this.owner, this.item, loadResult);
    }
    
    @Override
    public final void onError(String ciCheckMessage, int errorCode) {
        // Only codes -3 and -1 store the message; any other code leaves errorMessage as it was.
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.errorMessage = ciCheckMessage;
        }
    }
}
