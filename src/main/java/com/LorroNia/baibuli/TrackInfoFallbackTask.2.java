/*
 * Fills the player's info fields from the item alone, with every track-detail text blank, then
 * applies them, marks the info ready and shows dialog 2. Here prepareInfoDialog runs before the
 * fields are set, while TrackInfoLoadedListener calls it after applyTrackInfo.
 */
package com.LorroNia.baibuli;

final class TrackInfoFallbackTask implements Runnable {
  final Audioplayer_1617781080_7f6f48eb0e player;
  final AudioItem      item;

  /** Shows the information dialog without track details */
  TrackInfoFallbackTask(final Audioplayer_1617781080_7f6f48eb0e player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public void run() {
    this.player.removeDialog(3);
    this.player.finishTrackInfoRequest();
    this.player.prepareInfoDialog();
    this.player.infoTitle = this.item.title;
    this.player.infoPrimaryText = "";
    this.player.infoSecondaryText = "";
    this.player.infoExtraText = "";
    this.player.infoNote = "";
    this.player.infoDescription = this.item.description;
    
    this.player.applyTrackInfo();
    this.player.infoReady = true;
    this.player.showDialog(2);
  }
}
