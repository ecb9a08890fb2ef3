/*
 * Callback that fills the player's info fields for one item from a track info result and then
 * opens dialog 2, after closing dialog 3 and finishing the lookup.
 */
package com.LorroNia.baibuli;

final class TrackInfoLookupCallback implements TrackInfoCallback {
    final Audioplayer_1617700152_71c8584868 player;
    private final AudioItem item;
    
    TrackInfoLookupCallback(final Audioplayer_1617700152_71c8584868 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.finishTrackInfoLookup();
        this.player.infoItemTitle = this.item.title;
        // A null result still opens the dialog, with title, artist and album blanked, so only the
        // item's own title and path are shown.
        if (trackInfo != null) {
            this.player.infoTitle = trackInfo.title;
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
        }
        else {
            this.player.infoTitle = "";
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
        }
        this.player.infoComment = "";
        this.player.infoItemPath = this.item.path;
        this.player.updateInfoFields();
        this.player.infoDialogRequested = true;
        // Here prepareInfoDialog runs after the fields are set and updateInfoFields has run,
        // whereas ApplyTrackInfoRunnable calls it before setting them.
        this.player.prepareInfoDialog();
        this.player.showDialog(2);
    }
}
