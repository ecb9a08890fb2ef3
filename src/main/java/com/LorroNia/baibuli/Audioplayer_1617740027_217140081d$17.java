/*
 * Receives the track info for val$item, closes dialog 3, fills the track fields of this$0 from the
 * info and the item, sets showingTrackInfo and opens dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617740027_217140081d$17 implements TrackInfoCallback {
  final Audioplayer_1617740027_217140081d this$0;
  final AudioItem val$item;

  Audioplayer_1617740027_217140081d$17(Audioplayer_1617740027_217140081d this$0, AudioItem item) {
    this.this$0 = this$0;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this$0.removeDialog(3);
    Audioplayer_1617740027_217140081d.access$4500(this$0);
    this$0.trackUrl = val$item.url;
    if (info != null) {
      this$0.trackTitle = info.title;
      this$0.trackArtist = info.artist;
      this$0.trackAlbum = info.album;
    } else {
      this$0.trackTitle = "";
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
    } 
    // The comment is emptied in both branches; only URL and description come from the item.
    this$0.trackComment = "";
    this$0.trackDescription = val$item.description;
    Audioplayer_1617740027_217140081d.access$4300(this$0);
    this$0.showingTrackInfo = true;
    Audioplayer_1617740027_217140081d.access$4700(this$0);
    this$0.showDialog(2);
  }
}
