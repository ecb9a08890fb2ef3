/*
 * Fills the same track fields from val$item alone, with title, artist, album and comment empty,
 * then sets showingTrackInfo and opens dialog 2 after closing dialog 3.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617740027_217140081d$18 implements Runnable {
  final Audioplayer_1617740027_217140081d this$0;
  final AudioItem val$item;

  Audioplayer_1617740027_217140081d$18(Audioplayer_1617740027_217140081d this$0, AudioItem item) {
    this.this$0 = this$0;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audioplayer_1617740027_217140081d.access$4500(this$0);
    // Unlike the info callback, access$4700 runs here before the fields are set.
    Audioplayer_1617740027_217140081d.access$4700(this$0);
    this$0.trackUrl = val$item.url;
    this$0.trackTitle = "";
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackComment = "";
    this$0.trackDescription = val$item.description;
    Audioplayer_1617740027_217140081d.access$4300(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
