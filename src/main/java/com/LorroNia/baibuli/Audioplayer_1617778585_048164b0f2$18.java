/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, leaving
 * artist, album, year and comment blank.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617778585_048164b0f2$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1617778585_048164b0f2 activity;
    
    Audioplayer_1617778585_048164b0f2$18(final Audioplayer_1617778585_048164b0f2 audioServiceBinderActivity, final AudioItem audioItem) {
        activity = audioServiceBinderActivity;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1617778585_048164b0f2.finishTrackInfoRequest(activity);
        // Unlike the TrackInfoCallback path, prepareTrackInfoDialog runs here before the fields
        // are filled in.
        Audioplayer_1617778585_048164b0f2.prepareTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audioplayer_1617778585_048164b0f2.updateTrackInfo(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
