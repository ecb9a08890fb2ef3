/*
 * Runnable that shows dialog 2 for an item using only its title and description, with artist,
 * album, summary and notes all empty; unlike the track-info callback, it calls access$4700 before
 * filling the fields.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617782094_9fa81c5d23$18
    implements Runnable {

    Audioplayer_1617782094_9fa81c5d23$18(Audioplayer_1617782094_9fa81c5d23 audioplayer_1617782094_9fa81c5d23, AudioItem audioitem) {
        outer = audioplayer_1617782094_9fa81c5d23;
        item = audioitem;
    }

    final Audioplayer_1617782094_9fa81c5d23 outer;	// Outer instance
    final AudioItem item;	// AudioItem for which track info is needed
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1617782094_9fa81c5d23.access$4500(outer);
        Audioplayer_1617782094_9fa81c5d23.access$4700(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoSummary = "";
        outer.infoNotes = "";
        outer.infoDescription = item.description;
        Audioplayer_1617782094_9fa81c5d23.access$4300(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
