/*
 * Checks two view classes under Robolectric. ColumnGridLayoutManager's span count is expected to
 * follow the screen width once its RecyclerView is laid out, and CustomCheckboxPreference must let
 * its title wrap.
 */
package com.galretec.mohamad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The activity is created, started and resumed, giving the views a window to attach to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The manager of a RecyclerView 1600 pixels wide, before and after its first layout, and after
     * it is attached again.
     */
    private int[] spanCounts() {
        RecyclerView recyclerView = new RecyclerView(activity);
        // 3 is the span count expected before any layout.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1600, 400));
        activity.setContentView(frame);
        int before = manager.getSpanCount();
        // Idling the main looper runs the pending layout pass.
        shadowOf(Looper.getMainLooper()).idle();
        int laidOut = manager.getSpanCount();
        // Detaching and reattaching checks that the fitted count survives a new attach.
        frame.removeView(recyclerView);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1600, 400));
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] {before, laidOut, manager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void fitsTheColumnsToTheWidthOnAWideScreenOnceLaidOut() {
        int[] spanCounts = spanCounts();
        assertEquals(3, spanCounts[0]);
        // At mdpi one dp is one pixel. On a 1200dp-wide screen the 1600 px view is given 4 columns
        // after layout and keeps them after reattaching.
        assertEquals(4, spanCounts[1]);
        assertEquals(4, spanCounts[2]);
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    public void keepsTheColumnsOnAPhone() {
        // On a 400dp-wide screen the count stays at the 3 it was built with, even after layout.
        assertEquals(3, spanCounts()[1]);
    }

    @Test
    public void letsACheckboxPreferenceTitleWrap() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        LinearLayout layout = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        layout.addView(title);

        // The second bind uses a layout with no title view, and it must not throw.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(layout));
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(activity)));

        assertFalse(title.isSingleLine());
    }
}
