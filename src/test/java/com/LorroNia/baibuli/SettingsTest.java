/*
 * Checks the settings screen and the grid's column count on a screen 1080 dp wide at mdpi, where
 * one dp is one pixel. The first test finds the adaptive columns check box as the first row,
 * checks that its title may wrap, and clicks it to turn the setting from on to off. The second
 * lays out a ColumnGridLayoutManager with base count 2 in a RecyclerView twice the screen width.
 * It gets 4 columns while the setting is on, and again after the view is detached and attached,
 * and 2 once the setting is off.
 */
package com.LorroNia.baibuli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class SettingsTest {

    @Test
    public void checkBoxWrapsItsTitleAndTurnsAdaptiveColumnsOff() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView list = ((SettingsActivity.SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        View row = list.getChildAt(0);
        TextView title = (TextView) row.findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.pref_adaptive_columns_title), title.getText().toString());
        // More than one line allowed means a long title wraps instead of being cut.
        assertTrue(title.getMaxLines() > 1);
        // The setting is on before the click.
        assertTrue(DisplayUtils.useAdaptiveColumns(activity));

        row.performClick();

        assertFalse(DisplayUtils.useAdaptiveColumns(activity));
    }

    @Test
    public void gridPicksTheSpanCountFromTheWidthsOnlyWhenTheSettingIsOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 1080 dp at mdpi gives 1080 pixels.
        assertEquals(1080, DisplayUtils.getScreenWidth(activity));
        ColumnGridLayoutManager grid = gridOf(activity, 2160);
        // With the setting on, a grid of 2160 pixels on a 1080 pixel screen gets 4 columns from
        // base 2.
        assertEquals(4, grid.getSpanCount());
        // Attached again, as when its screen comes back, the grid starts from its base count again.
        RecyclerView view = grid.recyclerView.get();
        FrameLayout frame = (FrameLayout) view.getParent();
        frame.removeView(view);
        frame.addView(view);
        assertEquals(4, grid.getSpanCount());

        // commit() writes at once, so the grid built next already sees the setting off.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.pref_adaptive_columns_key), false).commit();
        // With the setting off, the base count of 2 is kept whatever the width.
        assertEquals(2, gridOf(activity, 2160).getSpanCount());
    }

    /**
     * Measures and lays out the frame at an exact width before the manager is set, so the grid
     * already has its width when the manager attaches.
     */
    private static ColumnGridLayoutManager gridOf(Activity activity, int width) {
        RecyclerView grid = new RecyclerView(activity);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(grid, new FrameLayout.LayoutParams(width, 500));
        activity.setContentView(frame);
        frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, width, 500);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(manager);
        return manager;
    }
}
