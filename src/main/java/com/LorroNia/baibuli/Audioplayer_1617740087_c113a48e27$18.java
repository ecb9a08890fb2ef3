/*
 * Fills the activity's info fields for a captured AudioItem with only its title and description,
 * blanking the rest, then calls onPlay and shows dialog 2.
 */
package com.LorroNia.baibuli;

// Interface implementation
    final class Audioplayer_1617740087_c113a48e27$18 implements Runnable {
        Audioplayer_1617740087_c113a48e27$18(Audioplayer_1617740087_c113a48e27 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

        @Override
        public void run() {
            outer.removeDialog(3);
            outer.cancel();
            // refreshDisplay runs here before the fields are assigned, unlike
            // Audioplayer_1617740087_c113a48e27$17, which calls it after.
            outer.refreshDisplay();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoExtra = "";
            outer.infoDescription = item.description;
            outer.onPlay();
            outer.infoDialogShown = true;
            outer.showDialog(2);
        }

        private final Audioplayer_1617740087_c113a48e27 outer;
        private final AudioItem item;
    }
