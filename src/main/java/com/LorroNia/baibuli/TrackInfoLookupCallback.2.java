/*
 * Takes a TrackInfo lookup result for the item, closes dialog 3, and fills the owner's track
 * fields before showing dialog 2. Title and location come from the item and comment is cleared in
 * every case, while artist, album and year come from the result.
 */
package com.LorroNia.baibuli;

final class TrackInfoLookupCallback implements TrackInfoCallback
{
    final Audioplayer_1617779334_810a1f25db owner;
    final AudioItem item;
    
    TrackInfoLookupCallback(final Audioplayer_1617779334_810a1f25db owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1617779334_810a1f25db.access$4500(this.owner);
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackComment = "";
        this.owner.trackLocation = this.item.location;
        Audioplayer_1617779334_810a1f25db.access$4300(this.owner);
        this.owner.trackInfoRequested = true;
        Audioplayer_1617779334_810a1f25db.access$4700(this.owner);
        this.owner.showDialog(2);
    }
}
