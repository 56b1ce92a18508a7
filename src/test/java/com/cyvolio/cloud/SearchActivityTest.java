/*
 * Drives the search screen and the actor works screen as a remote does. Key events are sent
 * through the focused window's ViewRootImpl, so focus moves between keypad keys as on a device.
 * open builds an activity and gives its window focus. keys picks the showing popup's window or
 * else the activity's, sends each key down and up, idles the main looper and draws a frame.
 * waitFor polls the visible texts gathered by texts and collect until a string appears, and fails
 * after about ten seconds. Assertions are on visible text, so expected strings must match the
 * screen exactly.
 */
package com.cyvolio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.standin.StandInServer;
import com.cyvolio.tvcloud.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

/** The search screen reached from home, driven by the remote's keys on its on-screen keypads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SearchActivityTest {

    /**
     * Short names for the remote's D-pad keys, so a key sequence reads as a path over the keypad.
     */
    private static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
            LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, OK = KeyEvent.KEYCODE_DPAD_CENTER;

    @Before
    public void setUp() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    @Test
    public void typedInitialsFindAnActorWhoseWorksOpen() throws Exception {
        SearchActivity search = open(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        waitFor(search, "热门搜索");
        keys(search, DOWN, DOWN, RIGHT, RIGHT, OK); // J: only an actor's initial, the actors' tab comes forward
        waitFor(search, "演员(1)");
        keys(search, DOWN, DOWN, DOWN, LEFT, LEFT, OK); // Z
        waitFor(search, "JZ");
        // Results can still be arriving when the typed text shows; a further second lets both tab
        // counts and the actor's name settle.
        idle(1000);
        assertTrue(texts(search).containsAll(java.util.Arrays.asList("影片(0)", "演员(1)", "金哲")));
        keys(search, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, OK); // past 1, 2, 3, 4 into the results, on 金哲
        // Each getNextStartedActivity call takes one started intent off the queue, so this reads
        // the start caused by the OK above.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SearchActorListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("金哲", next.getStringExtra("name"));

        // The started intent is built into a real activity, so the name extra reaches the works
        // screen.
        SearchActorListActivity actor = open(SearchActorListActivity.class, next);
        waitFor(actor, "金哲作品集 |  1部");
        assertTrue(texts(actor).contains("海风来信"));
        keys(actor, OK);
        // Half a second lets the detail start after OK before the queue is read.
        idle(500);
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The T9 pad's popup types a letter, "1" types itself, nothing found shows suggestions, delete goes back. */
    @Test
    public void t9KeypadNothingFoundAndDelete() throws Exception {
        // An empty intent is enough, because open sets its class to the activity.
        SearchActivity search = open(SearchActivity.class, new Intent());
        waitFor(search, "热门搜索");
        keys(search, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT, OK); // 九宫格
        keys(search, UP, OK, RIGHT, OK); // WXYZ 9, then X in its popup
        waitFor(search, "影片(3)");
        // stext shows the typed letters, or "拼音首字母" when nothing is typed, as the end of this test
        // checks.
        assertEquals("X", text(search, R.id.stext));

        keys(search, UP, UP, LEFT, LEFT, OK); // 1
        waitFor(search, "抱歉，没有搜索到“X1”的相关内容");
        View suggestions = search.findViewById(R.id.nofound_linear_suggest);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertTrue(texts(search).contains("山城往事"));

        keys(search, UP, RIGHT, RIGHT, OK, OK); // 删除 twice
        waitFor(search, "热门搜索");
        assertEquals("拼音首字母", text(search, R.id.stext));
    }

    /** A request that fails offers a retry, which sends it again. */
    @Test
    public void failedSearchOffersRetry() throws Exception {
        SearchActivity search = open(SearchActivity.class, new Intent());
        waitFor(search, "热门搜索");
        // Stopping the server before the key makes the search request fail.
        StandInServer.stop();
        keys(search, DOWN, OK); // B
        waitFor(search, "重试");
        // The retry button must hold focus, so that a single OK sends the request again.
        assertEquals(R.id.retry_btn, search.getWindow().getDecorView().findFocus().getId());
        // The server is back before OK, so the retried request succeeds and its first result
        // shows.
        StandInServer.start();
        keys(search, OK);
        waitFor(search, "冰原之狼");
        assertEquals(View.INVISIBLE, search.findViewById(R.id.error_layout).getVisibility());
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setClass writes the component into the caller's intent and returns that same intent.
        T activity = Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
        // Focus is given after setup, once the window has a view root.
        focusWindow(activity.getWindow().getDecorView());
        return activity;
    }

    /** The window manager gives the front window focus; Robolectric leaves that to the test. */
    private static void focusWindow(View root) {
        // Shadow.extract gets Robolectric's shadow of the window's ViewRootImpl, and
        // callWindowFocusChanged(true) delivers the focus that hasWindowFocus then reports.
        ShadowViewRootImpl shadow = Shadow.extract(root.getViewRootImpl());
        shadow.callWindowFocusChanged(true);
    }

    /** Presses keys as the remote does: into the focused window's input pipeline, then a frame is drawn. */
    static void keys(Activity activity, int... codes) throws Exception {
        for (int code : codes) {
            // A showing popup, such as the T9 letter popup, has its own window and takes the keys;
            // otherwise the activity's decor does. isShowing rules out a popup that was already
            // dismissed.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            View root = popup != null && popup.isShowing() ? popup.getContentView().getRootView() : activity.getWindow().getDecorView();
            // A window is focused only when it lacks focus, so a popup opened by the previous key
            // is focused before this key reaches it.
            if (!root.hasWindowFocus()) {
                focusWindow(root);
            }
            long now = SystemClock.uptimeMillis();
            root.getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
            // The down key can detach this window, for example by closing its popup, and then
            // there is no view root left to take the up.
            if (root.getViewRootImpl() != null) {
                root.getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
            }
            idle(300);
            View decor = activity.getWindow().getDecorView();
            // The activity's decor is drawn even when a popup took the key, so its grids move
            // their focus frames. Each key costs 600 ms of looper time in all.
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            idle(300);
        }
    }

    private static void idle(long millis) throws InterruptedException {
        // Advances the main looper in 50 ms steps and sleeps 50 ms of real time at each step, so
        // work on other threads can post back. For example, idle(300) takes six steps.
        for (long i = 0; i < millis; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void waitFor(Activity activity, String text) throws InterruptedException {
        // Makes up to 100 rounds of idle(100), each two 50 ms steps: about ten seconds before
        // failing with every visible text in the message.
        for (int i = 0; i < 100; i++) {
            if (texts(activity).contains(text)) {
                return;
            }
            idle(100);
        }
        fail("\"" + text + "\" not on screen: " + texts(activity));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static java.util.List<String> texts(Activity activity) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, java.util.List<String> out) {
        // isShown is false when the view or any ancestor is not visible, so whole hidden subtrees,
        // such as other tabs, add nothing.
        if (!v.isShown()) {
            return;
        }
        // Any TextView subclass counts. The list is in tree order and may hold the same text
        // twice.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
