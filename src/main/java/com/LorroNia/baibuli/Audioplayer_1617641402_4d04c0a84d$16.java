/*
 * Listener for StreamOptionsLoader that is bound to a single AudioItem: loaded options are passed
 * to the outer player together with that item, while an error message is stored only for codes -3
 * and -1.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617641402_4d04c0a84d$16 implements StreamOptionsLoader.Listener {
    final Audioplayer_1617641402_4d04c0a84d outer;

    final AudioItem item;
    
    Audioplayer_1617641402_4d04c0a84d$16(Audioplayer_1617641402_4d04c0a84d playlistPlayer, AudioItem item) {
        this.outer = playlistPlayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamOptions options) {
        outer.set_options(item, options);
    }
    
    @Override
    public final void onError(String message, int code) {
        // Any other code is ignored, and errorMessage keeps its earlier value.
        boolean isRemote = (code == -3 || code == -1);
        if (isRemote == true) {
            outer.errorMessage = message;
        }
    }
}
