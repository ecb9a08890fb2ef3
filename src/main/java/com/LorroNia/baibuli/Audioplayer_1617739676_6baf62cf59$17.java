/*
 * Callback that fills the owner's info fields for one item and then shows dialog 2 with
 * showingTrackInfo set, after first removing dialog 3. Title and description always come from the
 * AudioItem. Artist, album and genre come from the TrackInfo, or become empty strings when it is
 * null, and the comment is always cleared.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617739676_6baf62cf59$17
implements TrackInfoCallback
{
    final Audioplayer_1617739676_6baf62cf59 owner;
    final AudioItem item;

    Audioplayer_1617739676_6baf62cf59$17(Audioplayer_1617739676_6baf62cf59 this0,
			AudioItem item) {
		owner = this0;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audioplayer_1617739676_6baf62cf59.access$4500(owner);
        owner.infoTitle = item.title;
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1617739676_6baf62cf59.access$4300(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1617739676_6baf62cf59.access$4700(owner);
        owner.showDialog(2);
    }
}
