/*
 * Runnable that removes dialog 3, then shows dialog 2 for an item with only its title and
 * description filled in. Artist, album, genre and comment are set to empty strings. Unlike the
 * TrackInfo callback, it calls access$4700 before the fields are set.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617739676_6baf62cf59$18
implements Runnable
{
    final Audioplayer_1617739676_6baf62cf59 owner;
    final AudioItem item;

    Audioplayer_1617739676_6baf62cf59$18(Audioplayer_1617739676_6baf62cf59 this0,
			AudioItem item) {
		owner = this0;
		this.item = item;
	}

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1617739676_6baf62cf59.access$4500(owner);
        Audioplayer_1617739676_6baf62cf59.access$4700(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1617739676_6baf62cf59.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
