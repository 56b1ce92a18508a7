/*
 * Drives ChannelDetailActivity for two channels, movie and lesson, and reads results only through
 * views: the content grid's tv_name titles and the tv_filter_info line. Each step that asks for
 * data is followed by a poll that advances the main looper and sleeps until the expected list or
 * line appears, so late answers are waited for rather than assumed. The sort menu is reached
 * through a MENU press and then the popup's sort button. Filters are set by clicks on the channel
 * list and then the area and time grids. StandIns is started before each test and stopped after
 * it.
 */
package com.cyvolio.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.cloud.constants.CategoryLabels;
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
public class ChannelDetailActivityTest {

    /**
     * Set by each test before any helper is called, since all the helpers read from it.
     */
    private ChannelDetailActivity channel;

    @Before
    public void setUp() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    /** A channel opened as the home page's tile opens it lists its titles; the menu sorts them by score, the filter panel narrows them to an area. */
    @Test
    public void channelListsSortsAndFilters() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelDetailActivity.class)
                .putExtra(CategoryLabels.channelNameKey, "movie");
        channel = Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup().get();
        // This is the order before any sort is chosen; seven titles give the 共7部 count.
        waitForTitles("星河彼岸", "雨夜追踪", "冰原之狼", "长街旧事", "南方来客", "第七封信", "夏日微风");
        assertEquals("共7部", info());
        // The focused row lies on the channel filter's translucent blue, where the chosen row's amber reads (not the framework's orange).
        Drawable selector = ((AbsListView) channel.findViewById(R.id.listview_channel)).getSelector();
        selector.setState(new int[] { android.R.attr.state_focused });
        // Takes the focused state's current drawable as a bitmap and compares its top-left ARGB
        // pixel. The selector must be a BitmapDrawable in that state, or the cast fails.
        assertEquals(0x661976D2, ((BitmapDrawable) selector.getCurrent()).getBitmap().getPixel(0, 0));

        // Choosing score reorders the same seven titles into the order awaited next.
        openSortMenu().getContentView().findViewById(R.id.sort_by_score_btn).performClick();
        waitForTitles("星河彼岸", "第七封信", "长街旧事", "冰原之狼", "雨夜追踪", "夏日微风", "南方来客");
        // The menu marks the sort that the current query holds.
        View scoreRow = openSortMenu().getContentView().findViewById(R.id.sort_by_score_btn);
        // Reopening the menu shows the held sort: the score row's text takes
        // channel_sorttype_text_color.
        assertEquals(channel.getResources().getColor(R.color.channel_sorttype_text_color),
                ((TextView) scoreRow.findViewById(R.id.tv_text)).getCurrentTextColor());

        // The channel list drops a click within 700 ms of resuming (a key carried over from the screen before); a person's press comes later.
        Thread.sleep(700);
        // Position 1 of the channel list opens the movie filter panel, whose visibility is checked
        // next.
        click((AdapterView<?>) channel.findViewById(R.id.listview_channel), 1);
        assertEquals(View.VISIBLE, channel.findViewById(R.id.layout_fragment_filter_movie).getVisibility());
        // Runs the panel's queued work so the area grid has children before one is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // Area position 1 is expected to narrow the list to two titles and change the info line to
        // the asserted text with 共2部.
        click((AdapterView<?>) channel.findViewById(R.id.gridview_area), 1);
        waitForTitles("星河彼岸", "冰原之狼");
        assertEquals("筛选|美国 最热 共2部", info());
    }

    /** 公开课's filter panel narrows its titles to a school and a year. */
    @Test
    public void lessonFiltersBySchool() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelDetailActivity.class)
                .putExtra(CategoryLabels.channelNameKey, "lesson");
        channel = Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup().get();
        waitForTitles("数学漫谈");
        // Uses the same 700 ms wait as the first test, so the channel list does not drop the
        // click.
        Thread.sleep(700);
        click((AdapterView<?>) channel.findViewById(R.id.listview_channel), 1);
        shadowOf(Looper.getMainLooper()).idle();
        click((AdapterView<?>) channel.findViewById(R.id.gridview_area), 1);
        // Time position 2 is expected to select 2013, shown in the info line awaited next.
        click((AdapterView<?>) channel.findViewById(R.id.gridview_time), 2);
        // The list held 数学漫谈 before: the line above it tells that the answer has come.
        waitForInfo("筛选|名校讲堂 2013 最热 共1部");
        assertEquals(Arrays.asList("数学漫谈"), titles());
    }

    /**
     * Sends a full MENU press, down then up, and takes the latest popup the application showed. It
     * clicks that popup's sort_button so the sort rows are in view; callers then click or read
     * rows from the returned window's content view.
     */
    private PopupWindow openSortMenu() {
        channel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        channel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.sort_button).performClick();
        return menu;
    }

    /**
     * Passes the index as both position and id, with the child at that index as the view. The
     * index must therefore be among the children already laid out.
     */
    private static void click(AdapterView<?> view, int position) {
        view.performItemClick(view.getChildAt(position), position, position);
    }

    /**
     * Reads only the laid-out children of gridview_content, so titles outside the built rows are
     * not counted.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < channel.gridview_content.getChildCount(); i++) {
            titles.add(((TextView) channel.gridview_content.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return titles;
    }

    private String info() {
        return ((TextView) channel.findViewById(R.id.tv_filter_info)).getText().toString();
    }

    /**
     * Polls up to 100 times, about 10 s of looper time plus 10 s of sleep. It then asserts, so a
     * timeout fails showing both strings.
     */
    private void waitForInfo(String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !info().equals(expected); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(expected, info());
    }

    private void waitForTitles(String... expected) throws InterruptedException {
        // Compares whole lists in order, so the right titles in the wrong order keep the poll
        // waiting.
        for (int i = 0; i < 100 && !titles().equals(Arrays.asList(expected)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList(expected), titles());
    }
}
