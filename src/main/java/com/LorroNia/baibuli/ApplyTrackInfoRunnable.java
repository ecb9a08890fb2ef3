/*
 * Closes dialog 3, ends the track info lookup and opens dialog 2 with no looked-up data: the
 * player's info fields get only the item's title and path, and title, artist, album and comment
 * are blanked.
 */
package com.LorroNia.baibuli;

final class ApplyTrackInfoRunnable implements Runnable {
    final Audioplayer_1617700152_71c8584868 player;
    private final AudioItem item;
    
    ApplyTrackInfoRunnable(final Audioplayer_1617700152_71c8584868 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.finishTrackInfoLookup();
        this.player.prepareInfoDialog();
        this.player.infoItemTitle = this.item.title;
        this.player.infoTitle = "";
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoComment = "";
        this.player.infoItemPath = this.item.path;
        this.player.updateInfoFields();
        this.player.infoDialogRequested = true;
        this.player.showDialog(2);
    }
}
