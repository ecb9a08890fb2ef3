/*
 * Handles a TrackInfo result for a single AudioItem by removing dialog 3, filling the outer
 * player's info fields from the item and the result, and then showing dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617641402_4d04c0a84d$17 implements TrackInfoListener {
    final Audioplayer_1617641402_4d04c0a84d outer;
    final AudioItem item;
    
    Audioplayer_1617641402_4d04c0a84d$17(Audioplayer_1617641402_4d04c0a84d playlistPlayer, AudioItem item) {
        this.outer = playlistPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.update_ui();
        outer.infoUri = item.uri;
        if (info != null) {
            outer.infoTitle = info.title;
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
        }
        else {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoAltUri = item.altUri;

        // All info fields are assigned before update_stream_info_now and showDialog(2) run.
        outer.update_stream_info_now();
        outer.showingInfo = true;
        outer.refresh_controls();
        outer.showDialog(2);
    }

}
