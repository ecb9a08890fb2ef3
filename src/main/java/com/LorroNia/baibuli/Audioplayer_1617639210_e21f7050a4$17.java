/*
 * Fills the owner's track-info fields for one audio item when a lookup answers, then ends the
 * pending request, removes dialog 3 and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617639210_e21f7050a4$17 implements TrackInfoListener
{
    final Audioplayer_1617639210_e21f7050a4  owner;
    final AudioItem             item;
    
    Audioplayer_1617639210_e21f7050a4$17(Audioplayer_1617639210_e21f7050a4 audioplayer_1617639210_e21f7050a4, AudioItem audioItem) {
        super();
        this.owner = audioplayer_1617639210_e21f7050a4;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1617639210_e21f7050a4.finishTrackInfoRequest(this.owner);
        this.owner.infoLocation = this.item.location;
        // A null result blanks title, artist and album rather than failing, so the dialog still
        // opens with the item's location and description.
        if (trackInfo != null) {
            this.owner.infoTitle = trackInfo.title;
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
        }
        else {
            this.owner.infoTitle = "";
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
        }
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1617639210_e21f7050a4.applyTrackInfo(this.owner);
        // infoReady is set only after applyTrackInfo has run on the filled fields, and before
        // refreshTrackInfo and the dialog.
        this.owner.infoReady = true;
        Audioplayer_1617639210_e21f7050a4.refreshTrackInfo(this.owner);
        this.owner.showDialog(2);
    }
}
