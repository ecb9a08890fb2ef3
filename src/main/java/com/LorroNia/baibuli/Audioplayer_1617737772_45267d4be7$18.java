/*
 * Shows the track dialog with only the item's title and description. Unlike the callback version,
 * it calls access$4700 before the fields are set and clears artist, album, genre and comment.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617737772_45267d4be7$18 implements Runnable
{
    final Audioplayer_1617737772_45267d4be7 outer;
    final AudioItem item;
    
    Audioplayer_1617737772_45267d4be7$18(
    		Audioplayer_1617737772_45267d4be7 outer,
    		AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);

        Audioplayer_1617737772_45267d4be7.access$4500(outer);
        Audioplayer_1617737772_45267d4be7.access$4700(outer);

        outer.trackTitle = item.title;
        // Cleared so values from an earlier track never show in dialog 2.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;

        Audioplayer_1617737772_45267d4be7.access$4300(outer);

        outer.trackInfoReady = true;

        outer.showDialog(2);
    }
}
