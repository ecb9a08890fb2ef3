/*
 * Closes dialog 3 on the owner, then fills its track fields with defaults: title and location come
 * from the item, while artist, album, year and comment are set to empty strings. All fields are
 * set and trackInfoRequested is raised before dialog 2 is shown.
 */
package com.LorroNia.baibuli;

final class TrackInfoDefaultsRunnable implements Runnable
{
    final Audioplayer_1617779334_810a1f25db owner;
    final AudioItem item;
    
    TrackInfoDefaultsRunnable(final Audioplayer_1617779334_810a1f25db owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1617779334_810a1f25db.access$4500(this.owner);
        Audioplayer_1617779334_810a1f25db.access$4700(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackLocation = this.item.location;
        Audioplayer_1617779334_810a1f25db.access$4300(this.owner);
        this.owner.trackInfoRequested = true;
        this.owner.showDialog(2);
    }
}
