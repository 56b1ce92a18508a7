/*
 * Walks from the topics page to one topic's titles and on to a title's detail. Along the way it
 * checks each grid's titles in order and how focus is marked. Each screen is built from the intent
 * the previous one started, read from the application shadow's queue. idle and waitForTitles
 * advance the main looper while real time passes, so replies from the server that StandIns starts
 * can arrive. tearDown releases VideoDetailManager, which the last step fills with a movie id,
 * before the server stops.
 */
package com.cyvolio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyvolio.cloud.constants.CategoryLabels;
import com.cyvolio.cloud.manager.VideoDetailManager;
import com.cyvolio.tvcloud.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SpecialTopicActivityTest {

    @Before
    public void setUp() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        // VideoDetailManager is reached through getInstance and keeps params from the last title
        // opened; releasing it keeps them out of later tests.
        VideoDetailManager.getInstance().release();
        StandIns.stop();
    }

    /** The topics page lists the topics; a topic shows its titles, and a title opens its detail. */
    @Test
    public void topicOpensItsTitles() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecialTopicActivity.class)
                .putExtra(CategoryLabels.channelNameKey, "zhuanti");
        SpecialTopicActivity topics = Robolectric.buildActivity(SpecialTopicActivity.class, intent).setup().get();
        assertEquals(Arrays.asList("科幻冒险", "爱情故事", "悬疑推理"), waitForTitles(topics.mFocusedGridView, R.id.item_text, 3));
        // one mark, the grid's frame on the focused item's picture: no selector of the grid's own, nothing scaled past its item
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) topics.mFocusedGridView.getSelector()).getColor());
        assertEquals(1f, topics.mFocusedGridView.getChildAt(0).getScaleX(), 0f);
        // The key goes straight to the grid, not through the activity, so only the grid's own key
        // handling moves focus to the second item; idle then runs what the key posted.
        topics.mFocusedGridView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        assertEquals(1f, topics.mFocusedGridView.getChildAt(0).getScaleX(), 0f);
        assertEquals(1f, topics.mFocusedGridView.getChildAt(1).findViewById(R.id.iv_app_icon).getScaleX(), 0f);

        click(topics.mFocusedGridView, 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("101", next.getStringExtra("topicid"));
        SpecialTopicDetailActivity topic = Robolectric.buildActivity(SpecialTopicDetailActivity.class, next).setup().get();
        AdapterView<?> grid = (AdapterView<?>) topic.findViewById(R.id.gridview_special_topic_detail);
        assertEquals(Arrays.asList("星河彼岸", "冰原之狼", "小熊冒险记"), waitForTitles(grid, R.id.tv_name, 3));
        // a topic's titles too: the grid's frame alone, no selector under the focused poster and its title
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) ((AbsListView) grid).getSelector()).getColor());

        click(grid, 1);
        next = null;
        // The detail starts only after a request, so the started intent is polled for up to 50
        // rounds of 100 ms.
        for (int i = 0; i < 50 && next == null; i++) {
            idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        // The second title's movie id, 1005, is left in VideoDetailManager's params.
        assertEquals("1005", VideoDetailManager.getInstance().params.movieId);
    }

    private static void click(AdapterView<?> grid, int position) {
        // Takes the child at position as the clicked view, which matches only while item 0 is the
        // first child on screen; the position is passed as the id as well.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static List<String> waitForTitles(ViewGroup grid, int titleId, int count) throws InterruptedException {
        // Stops waiting once count children exist, but collects every child present, so an extra
        // item fails the list comparison instead of being cut off.
        for (int i = 0; i < 50 && grid.getChildCount() < count; i++) {
            idle();
        }
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    private static void idle() throws InterruptedException {
        // Each call runs 100 ms of the main looper and sleeps 100 ms of real time for background
        // threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
    }
}
