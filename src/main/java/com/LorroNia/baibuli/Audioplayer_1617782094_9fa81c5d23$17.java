/*
 * Track-info callback that removes dialog 3, fills the outer instance's info fields from the held
 * AudioItem and the returned TrackInfo, marks the info as shown and then shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617782094_9fa81c5d23$17
    implements TrackInfoCallback {

    Audioplayer_1617782094_9fa81c5d23$17(Audioplayer_1617782094_9fa81c5d23 audioplayer_1617782094_9fa81c5d23, AudioItem audioitem) {
        outer = audioplayer_1617782094_9fa81c5d23;
        item = audioitem;
    }

    final Audioplayer_1617782094_9fa81c5d23 outer;	// Outer instance
    final AudioItem item;	// AudioItem needing track info to be shown
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audioplayer_1617782094_9fa81c5d23.access$4500(outer);
        outer.infoTitle = item.title;
        // With a null TrackInfo, artist, album and summary are set to empty strings rather than
        // null, and the title and description still come from the item.
        if(trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoSummary = trackinfo.summary;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoSummary = "";
        }
        outer.infoNotes = "";
        outer.infoDescription = item.description;
        Audioplayer_1617782094_9fa81c5d23.access$4300(outer);
        outer.trackInfoShown = true;
        Audioplayer_1617782094_9fa81c5d23.access$4700(outer);
        outer.showDialog(2);
    }
}
