/*
 * Checks the start from splash to home and the home's handling of tabs and keys on Robolectric,
 * with FocusShadowActivity as the activity shadow. The splash's delay runs on a Timer and the
 * content requests also leave the main looper, so settle() both advances the looper 100 ms and
 * sleeps 100 ms of real time. press() dispatches to a given window's view, which lets the same
 * helper drive the home, the popup menu and the update dialog. dismissUpdateOffer is package
 * visible because LiveListActivityTest calls it after building home.
 */
package com.cyvolio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.tvcloud.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = FocusShadowActivity.class)
public class LoadingActivityTest {

    /**
     * The splash opens home after its delay; Right on the remote walks the five tabs, each showing
     * its content from the server; Menu opens the options; Back goes to the first tab, then twice
     * leaves.
     */
    @Test
    public void splashOpensHomeWhoseTabsFollowTheKeys() throws Exception {
        StandIns.start();
        // This class has no @After, so the finally block is what stops StandIns when an assertion
        // fails.
        try {
            Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            // the splash's timer thread starts home, then finishes the splash
            for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
                settle();
            }
            assertTrue(splash.isFinishing());
            // getNextStartedActivity takes the intent that the splash recorded. Home is then built
            // from it, because Robolectric does not launch it.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(TVCloudActivity.class.getName(), next.getComponent().getClassName());

            final TVCloudActivity home = Robolectric.buildActivity(TVCloudActivity.class, next).setup().get();
            dismissUpdateOffer();
            // each tab's content, and what it shows from the server (the channels' last four of ten tiles; the live grid: its 6 channels and "more")
            int[] contents = {R.id.fragment_hotplay, R.id.layout_channel_main, R.id.layout_live_play,
                    R.id.myyunbo_nologin, R.id.fpl_fm_contain};
            String[] shows = {"迷雾侦探", "少儿(1)微电影(1)一周热播(10)专题(3)", "7", "", "设置"};
            // For a tab with a filled adapter, the text checked is its item count, such as "7" for
            // the live grid. For any other tab it is the joined text of its shown views. The ""
            // expected for the fourth tab is contained in any string, so that tab ends its wait at
            // once and only the isShown check applies.
            for (int tab = 0; tab < contents.length; tab++) {
                if (tab > 0) press(home.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_RIGHT);
                View content = home.findViewById(contents[tab]);
                String shown = "";
                for (int i = 0; i < 100 && !shown.contains(shows[tab]); i++) {
                    settle();
                    shown = content instanceof AdapterView && ((AdapterView<?>) content).getAdapter() != null
                            ? "" + ((AdapterView<?>) content).getAdapter().getCount() : texts(content);
                }
                assertTrue(content.isShown());
                assertTrue(shown, shown.contains(shows[tab]));
                // The focus moves with the tabs, and the focused view's id is the tab's entry in
                // TVCloudActivity.ImageIDs.
                assertEquals(TVCloudActivity.ImageIDs[tab], home.getCurrentFocus().getId());
            }

            press(home.getWindow().getDecorView(), KeyEvent.KEYCODE_MENU);
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(menu.isShowing());
            assertEquals("搜索", texts(menu.getContentView()));
            // the focused popup window takes the keys: Back closes it
            press(menu.getContentView().getRootView(), KeyEvent.KEYCODE_BACK);
            assertFalse(menu.isShowing());

            press(home.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
            assertTrue(home.findViewById(R.id.fragment_hotplay).isShown());
            press(home.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
            // The second Back only shows the quit toast. The third Back, checked below, is the one
            // that finishes home.
            assertEquals(home.getString(R.string.quit_yunbo), ShadowToast.getTextOfLatestToast());
            assertFalse(home.isFinishing());
            press(home.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
            assertTrue(home.isFinishing());
        } finally {
            StandIns.stop();
        }
    }

    /** Back during the splash stops the start: home never opens. */
    @Test
    public void backDuringSplashStopsTheStart() throws Exception {
        // the splash's delay runs on a Timer in real time from onCreate: Back comes right after it
        Activity splash = Robolectric.buildActivity(LoadingActivity.class).create().get();
        // Back comes before any settle(), so the Timer has not yet fired.
        press(splash.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
        // Forty rounds give about 4 s of real time, during which the Timer would start home had
        // Back not stopped it.
        for (int i = 0; i < 40; i++) {
            settle();
        }
        // A null intent here means no activity was started at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Home offers the update at every start, a dialog that takes the keys: OK on its focused first button (不再提醒) closes it. */
    static void dismissUpdateOffer() throws InterruptedException {
        // The dialog appears only after home's start-up work has run, so the loop waits up to 100
        // rounds for it to show.
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            settle();
        }
        // The dialog's window holds the focus, so OK is sent to its decor view, where it reaches
        // the focused first button.
        press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Key events go to the given window's view, not to an activity. idle() runs only the tasks
     * already due and does not move the clock forward.
     */
    private static void press(View window, int code) {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
    }

    /**
     * Collects the text of every shown TextView depth first, and a hidden subtree gives "". For
     * example, a group showing "少儿(1)" and then "微电影(1)" yields "少儿(1)微电影(1)".
     */
    private static String texts(View v) {
        if (!v.isShown()) return "";
        String s = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }
}
