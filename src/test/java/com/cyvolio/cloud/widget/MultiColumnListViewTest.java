/*
 * Lays out MultiColumnListView by hand at 400 × 250 px with measure and layout, so no window is
 * needed. It then checks child positions, scrolling through trackMotionScroll, and a new layout
 * after the adapter shrinks. Both tests use adapters of 100 px views in two columns, with the
 * second column starting at 200. Items go side by side in rows 100 px apart, so items 0 and 1 are
 * at 0, 2 and 3 at 100, and 4 and 5 at 200.
 */
package com.cyvolio.cloud.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MultiColumnListViewTest {

    /** Eight items 100 px high in a 400 x 250 list of two columns. */
    @Test
    public void laysItemsInColumnsAndScrollsToTheLast() {
        MultiColumnListView list = new MultiColumnListView(RuntimeEnvironment.getApplication());
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return 8; }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = new View(parent.getContext());
                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return v;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 250);

        // Rows of two until both columns pass the bottom edge: items 0..5.
        assertEquals(0, list.getFirstVisiblePosition());
        // The row at 200 reaches past the bottom edge of 250, so item 5 is the last one laid out.
        assertEquals(5, list.getLastVisiblePosition());
        // Item 3 sits in the right column (left 200) of the second row (top 100).
        assertEquals(200, list.getChildAt(3).getLeft());
        assertEquals(100, list.getChildAt(3).getTop());
        assertEquals(200, list.getChildAt(4).getTop());

        // Scrolling 150 px drops the first row and brings in the last two items.
        list.trackMotionScroll(-150);
        assertEquals(2, list.getFirstVisiblePosition());
        assertEquals(7, list.getLastVisiblePosition());
        // getChildAt now counts from item 2, so child 5 is item 7, with its top at 150 and its
        // bottom exactly at 250.
        assertEquals(150, list.getChildAt(5).getTop());
        // The last row already ends at the bottom edge: no further move.
        assertTrue(list.trackMotionScroll(-100));
        assertEquals(150, list.getChildAt(5).getTop());
    }

    /** Scrolled to the end of eight items, the data shrinks to five: laid out again, both columns start at the top. */
    @Test
    public void shrunkDataLeavesNoGapAtTheTop() {
        // The count is kept in an array so the adapter reads the new value after it is changed.
        final int[] count = {8};
        MultiColumnListView list = new MultiColumnListView(RuntimeEnvironment.getApplication());
        BaseAdapter adapter = new BaseAdapter() {
            public int getCount() { return count[0]; }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = new View(parent.getContext());
                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return v;
            }
        };
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 250);
        // Scrolls as the first test does, leaving item 2 first.
        list.trackMotionScroll(-150);

        count[0] = 5;
        adapter.notifyDataSetChanged();
        // Nothing runs a layout pass on its own in this test, so measure and layout are repeated
        // by hand.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 250);
        // Items 0..4 from the top: 0 and 1 side by side at 0, nothing above them.
        assertEquals(0, list.getChildAt(0).getTop());
        assertEquals(0, list.getChildAt(1).getTop());
        assertEquals(200, list.getChildAt(1).getLeft());
        assertEquals(0, list.getFirstVisiblePosition());
        // Five items need rows at 0, 100 and 200, so items 0 to 4 are all laid out, with item 4
        // alone in the left column of the third row.
        assertEquals(4, list.getLastVisiblePosition());
    }
}
