/*
 * Reaches DetailActivity the way a user does: it builds ChannelOneWeekHotActivity, clicks an item
 * of its grid, and builds the detail screen from the intent that click starts. One test checks
 * related titles, the episode picker and the intent a chosen episode starts. The other toggles the
 * favourite button across two detail screens and reads the stored favourites through HistoryDao.
 * Every wait is a bounded poll of idle(), which advances the main looper 100 ms and sleeps 100 ms.
 * After each test the VideoDetailManager singleton is released before StandIns stops.
 */
package com.cyvolio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvolio.cloud.database.HistoryDao;
import com.cyvolio.cloud.manager.VideoDetailManager;
import com.cyvolio.cloud.model.InfoListNode;
import com.cyvolio.cloud.player.MovieDetail;
import com.cyvolio.cloud.widget.MoveFrameGridView;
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
public class DetailActivityTest {

    @Before
    public void setUp() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        VideoDetailManager.getInstance().release();
        StandIns.stop();
    }

    /** A title picked on the week's hot list opens its detail with related titles; its episode list plays the episode chosen. */
    @Test
    public void detailFromGridPlaysChosenEpisode() throws Exception {
        // Position 2 of the hot grid is expected to open 迷雾侦探.
        DetailActivity detail = openFromWeekHot(2, "迷雾侦探");
        MoveFrameGridView relations = (MoveFrameGridView) detail.findViewById(R.id.pull_gridview_content);
        ViewGroup parts = (ViewGroup) detail.findViewById(R.id.pickepipart);
        // Waits up to 50 rounds until both the related grid and the part row have children, since
        // either may fill after the other.
        for (int i = 0; i < 50 && (relations.getChildCount() == 0 || parts.getChildCount() == 0); i++) {
            idle();
        }
        List<String> related = new ArrayList<String>();
        for (int i = 0; i < relations.getChildCount(); i++) {
            related.add(text(relations.getChildAt(i), R.id.item_text));
        }
        assertEquals(Arrays.asList("山城往事", "海风来信", "雨夜追踪"), related);
        // The play button names the first episode before any episode is picked.
        assertEquals("第1集", text(detail, R.id.playbtn));

        // pickbtn shows the episode panel; the idle lets it lay out before its visibility and
        // children are read.
        detail.findViewById(R.id.pickbtn).performClick();
        idle();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_fragment_episode).getVisibility());
        ViewGroup episodes = (ViewGroup) detail.findViewById(R.id.gridview);
        // The first part covers the range 1-3, and the second episode cell is at index 1.
        assertEquals("1-3", ((TextView) parts.getChildAt(0)).getText().toString());
        assertEquals("第2集", ((TextView) episodes.getChildAt(1)).getText().toString());
        episodes.getChildAt(1).performClick();
        // The started intent carries the parcelable list movie_list, whose first entry is the
        // chosen episode, expected as 2003_2.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MovieDetail chosen = (MovieDetail) play.getExtras().getParcelableArrayList("movie_list").get(0);
        assertEquals("2003_2", chosen.subMovieId);

        // BACK hides the episode panel as INVISIBLE; the activity is not asserted to finish here.
        press(detail, KeyEvent.KEYCODE_BACK);
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.layout_fragment_episode).getVisibility());
    }

    /** The favourite button keeps the title among the favourites, a detail opened later reads it back, and a second press removes it. */
    @Test
    public void favouriteToggledAndReadBack() throws Exception {
        DetailActivity detail = openFromWeekHot(1, "星河彼岸");
        // Waits for the button to read 收 藏, with its space, before clicking, so the stored state
        // has loaded first.
        waitForText(detail, R.id.favouritebtn, "收 藏");
        detail.findViewById(R.id.favouritebtn).performClick();
        assertEquals("已收藏", text(detail, R.id.favouritebtn));
        // The store is read right after the click with no idle, so the click must write at once.
        assertTrue(favourites().contains("1001"));
        // With no panel open, BACK finishes the screen.
        press(detail, KeyEvent.KEYCODE_BACK);
        assertTrue(detail.isFinishing());

        // A second screen for the same title must read the favourite back from storage.
        detail = openFromWeekHot(1, "星河彼岸");
        waitForText(detail, R.id.favouritebtn, "已收藏");
        detail.findViewById(R.id.favouritebtn).performClick();
        assertEquals("收 藏", text(detail, R.id.favouritebtn));
        assertFalse(favourites().contains("1001"));
    }

    /**
     * Builds a fresh hot list on each call and waits until it has a child at position. It clicks
     * that child with id 0, polls for the started intent, and builds DetailActivity from it. It
     * returns once the main title reads the given title.
     */
    private DetailActivity openFromWeekHot(int position, String title) throws Exception {
        ChannelOneWeekHotActivity hot = Robolectric.buildActivity(ChannelOneWeekHotActivity.class).setup().get();
        // The condition getChildCount() <= position keeps waiting until a child at index position
        // exists.
        for (int i = 0; i < 50 && hot.mFocusedGridView.getChildCount() <= position; i++) {
            idle();
        }
        hot.mFocusedGridView.performItemClick(hot.mFocusedGridView.getChildAt(position), position, 0);
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(next);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, next).setup().get();
        waitForText(detail, R.id.maintitle, title);
        return detail;
    }

    /**
     * Reads favourites directly from HistoryDao and returns only their movieid values.
     */
    private List<String> favourites() {
        List<String> ids = new ArrayList<String>();
        for (InfoListNode node : new HistoryDao(RuntimeEnvironment.getApplication()).queryFavourites()) {
            ids.add(node.movieid);
        }
        return ids;
    }

    private static void press(DetailActivity detail, int code) {
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the window's decor view, the whole tree the activity shows.
     */
    private static String text(DetailActivity detail, int id) {
        return text(detail.getWindow().getDecorView(), id);
    }

    /**
     * Polls up to 50 times, about 5 s, then asserts, so a timeout reports both texts.
     */
    private static void waitForText(DetailActivity detail, int id, String text) throws InterruptedException {
        for (int i = 0; i < 50 && !text.equals(text(detail, id)); i++) {
            idle();
        }
        assertEquals(text, text(detail, id));
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
    }
}
