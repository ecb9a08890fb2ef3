/*
 * Forwards track-info results for one captured AudioItem to the activity, and copies the reported
 * artist onto outer.lastArtist only for status codes -3 and -1, ignoring all others.
 */
package com.LorroNia.baibuli;

// Interface implementation
    final class Audioplayer_1617740087_c113a48e27$16 implements TrackInfoCallbacks.ResultListener {
        Audioplayer_1617740087_c113a48e27$16(Audioplayer_1617740087_c113a48e27 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

        @Override
        public void onResult(LoadResult result) { outer.onTrackInfoResult(item, result); }

        @Override
        public void onStatus(String artist, int losing) {
            if ((losing == -3) || (losing == -1)) {
                outer.lastArtist = artist;
            }
        }

        private final Audioplayer_1617740087_c113a48e27 outer;
        private final AudioItem item;
    }
