/*
 * Fallback Runnable for a single AudioItem: it removes dialog 3, fills the outer player's info
 * fields with the item's URIs and blank text, and shows dialog 2, calling refresh_controls before
 * the fields are set.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617641402_4d04c0a84d$18 implements Runnable {
    final Audioplayer_1617641402_4d04c0a84d outer;
    final AudioItem item;
    
    Audioplayer_1617641402_4d04c0a84d$18(Audioplayer_1617641402_4d04c0a84d playlistPlayer, AudioItem item) {
        this.outer = playlistPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.update_ui();
        outer.refresh_controls();
        outer.infoUri = item.uri;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoAltUri = item.altUri;
        
        outer.update_stream_info_now();
        outer.showingInfo = true;
        outer.showDialog(2);
    }
}
