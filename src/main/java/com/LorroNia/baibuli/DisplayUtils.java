package com.LorroNia.baibuli;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The display facts ColumnGridLayoutManager works from: the adaptive-columns setting and the
 * screen's width.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The settings screen's check box; on unless the user has ticked it off.
     */
    static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_adaptive_columns_key), true);
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
