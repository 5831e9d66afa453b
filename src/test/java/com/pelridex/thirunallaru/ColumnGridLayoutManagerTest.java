/*
 * Checks that the grid's column count comes from the RecyclerView's measured width once layout
 * runs. It also checks that attaching the view again works the count out from the preferred value,
 * not from the last result.
 */
package com.pelridex.thirunallaru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * ColumnGridLayoutManager sets the span count from the RecyclerView's width.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Job 5: width 1920 with reference 1080 and 3 preferred spans gives 5, also when attached again. */
    @Test
    public void spanCountFollowsWidthOnceLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        RecyclerView recycler = new RecyclerView(activity);
        // The 3 given here is the preferred span count that every width calculation starts from.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);

        // Attached before layout the width is 0: the preferred count stays until layout.
        frame.addView(recycler, new FrameLayout.LayoutParams(1920, 100));
        assertEquals(3, manager.getSpanCount());
        // Running the main looper's pending work lays the view out at 1920 wide. 3 × 1920 / 1080
        // is about 5.3, which gives 5.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1920, recycler.getWidth());
        assertEquals(5, manager.getSpanCount());

        // Attached again at the known width, the count is worked out from the same 3 preferred spans.
        frame.removeView(recycler);
        // Scaling the current 5 instead would give about 8.9, so a result of 5 shows the base is
        // still the preferred 3.
        frame.addView(recycler);
        assertEquals(5, manager.getSpanCount());
    }
}
