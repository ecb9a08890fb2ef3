/*
 * Handles a track-info reply for a captured AudioItem: it closes dialog 3, calls outer.cancel(),
 * fills the activity's info fields, calls onPlay and refreshDisplay, then shows dialog 2.
 */
package com.LorroNia.baibuli;

// Interface implementation
    final class Audioplayer_1617740087_c113a48e27$17 implements TrackInfoCallback {
        Audioplayer_1617740087_c113a48e27$17(Audioplayer_1617740087_c113a48e27 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(3);
            outer.cancel();
            outer.infoTitle = item.title;
            // A null trackInfo still leads to dialog 2, with artist, album and genre set to empty
            // strings; title and description always come from the item.
            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            }
            else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoExtra = "";
            outer.infoDescription = item.description;
            outer.onPlay();
            outer.infoDialogShown = true;
            outer.refreshDisplay();
            outer.showDialog(2);
        }

        private final Audioplayer_1617740087_c113a48e27 outer;
        private final AudioItem item;
    }
