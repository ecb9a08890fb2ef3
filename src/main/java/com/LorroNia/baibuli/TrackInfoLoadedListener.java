/*
 * Puts loaded track metadata into the player's info fields: it dismisses dialog 3, ends the
 * pending request, takes title and description from the item and three texts from the metadata,
 * then applies them and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class TrackInfoLoadedListener implements TrackInfoListener {
  final Audioplayer_1617781080_7f6f48eb0e player;
  final AudioItem      item;
  
  TrackInfoLoadedListener(final Audioplayer_1617781080_7f6f48eb0e player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public void onTrackInfoLoaded(final TrackInfo meta) {
    this.player.removeDialog(3);
    this.player.finishTrackInfoRequest();
    this.player.infoTitle = this.item.title;
    if (meta != null) {
      this.player.infoPrimaryText = meta.primaryText;
      this.player.infoSecondaryText = meta.secondaryText;
      this.player.infoExtraText = meta.extraText;
    } else {
      this.player.infoPrimaryText = "";
      this.player.infoSecondaryText = "";
      this.player.infoExtraText = "";
    }
    this.player.infoNote = "";
    this.player.infoDescription = this.item.description;
    
    this.player.applyTrackInfo();
    this.player.infoReady = true;
    this.player.prepareInfoDialog();
    this.player.showDialog(2);
  }
}
