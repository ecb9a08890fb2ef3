/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.LorroNia.baibuli;

import android.widget.Toast;

// Interface implementation
    final class Audioplayer_1617740087_c113a48e27$19  implements Runnable {
        Audioplayer_1617740087_c113a48e27$19(Audioplayer_1617740087_c113a48e27 activity) {
			outer = activity;
		}

        @Override
        public void run() {
            outer.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG.
            Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, 1);
            toast.show();
        }

        private final Audioplayer_1617740087_c113a48e27 outer;
    }
