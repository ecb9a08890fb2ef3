/*
 * Runs when track info arrives. It closes dialog 3, calls the outer helpers, and fills the outer
 * track fields from the item and the TrackInfo. Then it marks the info ready and opens dialog 2.
 */
package com.LorroNia.baibuli;

/**
 * A TrackInfoCallback that fills the player's track info fields and shows
 * the track info dialog.
 */
final class Audioplayer_1617737772_45267d4be7$17 implements TrackInfoCallback
{
    final Audioplayer_1617737772_45267d4be7 outer;
    final AudioItem item;
    
    Audioplayer_1617737772_45267d4be7$17(
    		Audioplayer_1617737772_45267d4be7 outer,
    		AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);

        Audioplayer_1617737772_45267d4be7.access$4500(outer);

        outer.trackTitle = item.title;
        // A null result clears artist, album and genre, so no values from an earlier track are
        // left.
        if (trackInfo != null)
        {
        	outer.trackArtist = trackInfo.artist;
        	outer.trackAlbum = trackInfo.album;
        	outer.trackGenre = trackInfo.genre;
        }
        else
        {
        	outer.trackArtist = "";
        	outer.trackAlbum = "";
        	outer.trackGenre = "";
        }
        
        outer.trackComment = "";
        outer.trackDescription = item.description;

        Audioplayer_1617737772_45267d4be7.access$4300(outer);

        // Set only after every track field is filled, and before access$4700 and showDialog(2)
        // run.
        outer.trackInfoReady = true;

        Audioplayer_1617737772_45267d4be7.access$4700(outer);

        outer.showDialog(2);
    }
}
