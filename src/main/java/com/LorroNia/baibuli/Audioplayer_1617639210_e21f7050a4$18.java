/*
 * Runnable that fills the owner's track-info fields for one item with blanks plus the item's own
 * location and description, then shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617639210_e21f7050a4$18 implements Runnable
{
    final Audioplayer_1617639210_e21f7050a4  owner;
    final AudioItem             item;
    
    Audioplayer_1617639210_e21f7050a4$18(Audioplayer_1617639210_e21f7050a4 audioplayer_1617639210_e21f7050a4, AudioItem audioItem) {
        super();
        this.owner = audioplayer_1617639210_e21f7050a4;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1617639210_e21f7050a4.finishTrackInfoRequest(this.owner);
        // Unlike the listener path, refreshTrackInfo runs before the fields are filled, so any
        // field it reads still holds the previous values.
        Audioplayer_1617639210_e21f7050a4.refreshTrackInfo(this.owner);
        this.owner.infoLocation = this.item.location;
        this.owner.infoTitle = "";
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1617639210_e21f7050a4.applyTrackInfo(this.owner);
        this.owner.infoReady = true;
        this.owner.showDialog(2);
    }
}
