/*
 * Same steps as the track-info callback but with no info: after removing dialog 3 it blanks
 * artist, album, year and genre, keeps the item's title and path, and shows dialog 2.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617782849_94355c06be$18
    implements Runnable
{
    final Audioplayer_1617782849_94355c06be owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1617782849_94355c06be.access$4500(owner);
        // access$4700 runs here before the fields are set, while the callback calls it after
        // setting showInfoDialog.
        Audioplayer_1617782849_94355c06be.access$4700(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackGenre = "";
        owner.trackPath = item.path;
        Audioplayer_1617782849_94355c06be.access$4300(owner);
        owner.showInfoDialog = true;
        owner.showDialog(2);
    }

    Audioplayer_1617782849_94355c06be$18(Audioplayer_1617782849_94355c06be audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
