/*
 * Receives track info for one AudioItem and fills the activity's info fields, then shows dialog 2.
 * Title and description always come from the item; artist, album and year come from trackInfo, and
 * are blank strings when it is null.
 */
package com.LorroNia.baibuli;

final class Audioplayer_1617778585_048164b0f2$17 implements TrackInfoCallback {
    
    final AudioItem item;
    final Audioplayer_1617778585_048164b0f2 activity;
    
    Audioplayer_1617778585_048164b0f2$17(final Audioplayer_1617778585_048164b0f2 audioServiceBinderActivity, final AudioItem audioItem) {
        activity = audioServiceBinderActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audioplayer_1617778585_048164b0f2.finishTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        }
        else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // updateTrackInfo runs only after every field is set; prepareTrackInfoDialog follows it,
        // just before the dialog is shown.
        Audioplayer_1617778585_048164b0f2.updateTrackInfo(activity);
        activity.trackInfoShown = true;
        Audioplayer_1617778585_048164b0f2.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
