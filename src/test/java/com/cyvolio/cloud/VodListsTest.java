/*
 * Covers the cloud list screens and the system player, and holds helpers the other screen tests
 * share: signIn, press, longPressOk, frames, waitForChildren and names. Screens are built with
 * Robolectric and driven with key events sent to the activity. Each press is followed by frames,
 * so the grids draw and move focus. Waits poll in 100 ms steps of both looper and real time, up to
 * 100 rounds, so server replies from other threads can land. tearDown logs out and idles once
 * before StandIns stops the server.
 */
package com.cyvolio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvolio.cloud.action.vodplay.VodBtListActivity;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.manager.VodPlayManager;
import com.cyvolio.cloud.util.Settings;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class VodListsTest {

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() throws Exception {
        UserManager.getInstance().logout(false, false);
        // the open screens hear of it, as on the device, and drop the user's list
        idle();
        StandIns.stop();
    }

    /**
     * My Cloud's "all" tile opens the signed-in user's whole cloud list; a long OK and OK delete the
     * chosen file there and on the server; OK on a BT task opens its files.
     */
    @Test
    public void cloudListFromMyCloud() throws Exception {
        signIn(10002);
        TVCloudActivity home = Robolectric.buildActivity(TVCloudActivity.class).setup().get();
        // The tab's grid is not there until the tab has been shown, so findViewById is polled
        // until it stops returning null.
        home.switchTabs(TVCloudActivity.TAB_INDEX_MYYUNBO, false);
        for (int i = 0; i < 100 && home.findViewById(R.id.gridview_myyunbo) == null; i++) {
            idle();
        }
        ViewGroup tiles = (ViewGroup) home.findViewById(R.id.gridview_myyunbo);
        waitForChildren(tiles, 12);
        ((android.widget.GridView) tiles).performItemClick(tiles.getChildAt(9), 9, 9);
        Intent next = shadowOf(home).getNextStartedActivity();
        VodAllListActivity all = Robolectric.buildActivity(VodAllListActivity.class, next).setup().get();
        ViewGroup grid = (ViewGroup) all.findViewById(R.id.gridview_vodlistall);
        // User 10002's list holds eleven files, and the first three come in the order asserted.
        waitForChildren(grid, 11);
        assertEquals(Arrays.asList("大河之源 第1集.mp4", "大河之源 第2集.mp4", "长街旧事.mp4"), names(grid).subList(0, 3));

        // RIGHT moves focus to the second file, 大河之源 第2集.mp4, which is the one deleted.
        press(all, KeyEvent.KEYCODE_DPAD_RIGHT);
        longPressOk(all);
        // The long press shows the focused item's edit layer, with 删除 as its first child; the next
        // OK deletes the file.
        ViewGroup edit = (ViewGroup) grid.getChildAt(1).findViewById(R.id.grid_edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals("删除", ((TextView) edit.getChildAt(0)).getText().toString());
        press(all, KeyEvent.KEYCODE_DPAD_CENTER);
        waitForChildren(grid, 10);
        assertEquals(Arrays.asList("大河之源 第1集.mp4", "长街旧事.mp4"), names(grid).subList(0, 2));
        // A second screen built from the same intent loads the list again, so matching names show
        // the delete was kept on the server.
        VodAllListActivity again = Robolectric.buildActivity(VodAllListActivity.class, next).setup().get();
        ViewGroup reloaded = (ViewGroup) again.findViewById(R.id.gridview_vodlistall);
        waitForChildren(reloaded, 10);
        assertEquals(names(grid), names(reloaded));

        // One row down and three places right lands on a BT task, whose OK opens its own file
        // list.
        press(again, KeyEvent.KEYCODE_DPAD_DOWN);
        press(again, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(again, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(again, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(again, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent bt = shadowOf(again).getNextStartedActivity();
        assertEquals(VodBtListActivity.class.getName(), bt.getComponent().getClassName());
        Activity files = Robolectric.buildActivity(VodBtListActivity.class, bt).setup().get();
        ViewGroup btGrid = (ViewGroup) files.findViewById(R.id.gridview_bt);
        waitForChildren(btGrid, 3);
        assertEquals(Arrays.asList("周末歌会 第1集.mp4", "周末歌会 第2集.mp4", "周末歌会 第3集.mp4"), names(btGrid));
    }

    /**
     * The played list ("云播记录") holds the files whose play position was reported, as playback reports
     * it; deleting one there leaves the file in the cloud space.
     */
    @Test
    public void playedListHoldsPlayedFiles() throws Exception {
        signIn(10001);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodShoucangListActivity.class)
                .putExtra("ac_foulder_id", 0).putExtra("ac_foulder_name", "云播记录");
        VodShoucangListActivity played = Robolectric.buildActivity(VodShoucangListActivity.class, intent).setup().get();
        TextView title = (TextView) played.findViewById(R.id.tv_title);
        // The title ends with 空 once the empty list has loaded.
        for (int i = 0; i < 100 && !title.getText().toString().endsWith("空"); i++) {
            idle();
        }
        assertEquals("云播记录 | 空", title.getText().toString());

        VodPlayManager manager = VodPlayManager.getInstance();
        // The file's address goes through getPlayUrl before the report, so the report names the
        // file as playback would.
        manager.reportProgress(manager.getPlayUrl("http://pub.cloudsource.example/10001/2001_1.mp4"), -100, 30);
        // A new screen loads the list again and now holds the reported file.
        played = Robolectric.buildActivity(VodShoucangListActivity.class, intent).setup().get();
        ViewGroup grid = (ViewGroup) played.findViewById(R.id.gridview_vodlistall);
        waitForChildren(grid, 1);
        assertEquals(Arrays.asList("山城往事 第1集.mp4"), names(grid));

        longPressOk(played);
        press(played, KeyEvent.KEYCODE_DPAD_CENTER);
        title = (TextView) played.findViewById(R.id.tv_title);
        for (int i = 0; i < 100 && !title.getText().toString().endsWith("空"); i++) {
            idle();
        }
        assertEquals("云播记录 | 空", title.getText().toString());
        // The whole list, built without extras, still has four files, including the one just
        // removed from the played list.
        VodAllListActivity all = Robolectric.buildActivity(VodAllListActivity.class).setup().get();
        ViewGroup space = (ViewGroup) all.findViewById(R.id.gridview_vodlistall);
        waitForChildren(space, 4);
        assertTrue(names(space).contains("山城往事 第1集.mp4"));
    }

    /** OK on a file in My Cloud plays it in the system player; the pause menu's resolution switches its stream. */
    @Test
    public void fileFromMyCloudPlaysAndSwitchesResolution() throws Exception {
        // Every source becomes a 600000 ms (ten-minute) stream prepared after 0 ms, so the player
        // can reach STARTED without a wait.
        StandIns.mediaPlayable(600000, 0);
        signIn(10001);
        TVCloudActivity home = Robolectric.buildActivity(TVCloudActivity.class).setup().get();
        home.switchTabs(TVCloudActivity.TAB_INDEX_MYYUNBO, false);
        for (int i = 0; i < 100 && home.findViewById(R.id.gridview_myyunbo) == null; i++) {
            idle();
        }
        waitForChildren((ViewGroup) home.findViewById(R.id.gridview_myyunbo), 6);
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        // DOWN then OK opens the first file of the user's cloud list in SystemPlayActivity.
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        SystemPlayActivity player = Robolectric.buildActivity(SystemPlayActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.play_surface_view);
        // The test calls surfaceCreated on every registered callback, as the platform would once
        // the surface exists; the player waits for this before it plays.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // 星河彼岸.mp4, the first file of the user's cloud list, in the saved resolution
        String stream = "http://pubnet.cdn.example/vod/2E322A4D29E668754D7F08C0816EE7E23A7F8A2C_";
        waitPlaying(player, stream + "high.mp4");

        press(player, KeyEvent.KEYCODE_MENU);
        // MENU shows the pause menu as a popup, and its resolution icon opens the list of
        // resolutions in the newest popup.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.resolution_icon));
        ArrayList<View> rows = new ArrayList<View>();
        // The row is found by the text of tv_resolution_normal, and click climbs from that text to
        // the clickable row.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewsWithText(rows, player.getString(R.string.tv_resolution_normal), View.FIND_VIEWS_WITH_TEXT);
        click(rows.get(0));
        waitPlaying(player, stream + "normal.mp4");
    }

    private static void waitPlaying(BasePlayActivity player, String url) throws InterruptedException {
        // Polls until the player exists, is STARTED and plays the given URL. The two assertions
        // after the loop then show which of these failed on a timeout.
        for (int i = 0; i < 100 && !(player.mSystemPlayer != null && shadowOf(player.mSystemPlayer).getState() == ShadowMediaPlayer.State.STARTED
                && shadowOf(player.mSystemPlayer).getDataSource().equals(DataSource.toDataSource(url))); i++) {
            idle();
        }
        assertEquals(DataSource.toDataSource(url), shadowOf(player.mSystemPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mSystemPlayer).getState());
    }

    /** Clicks the view or the nearest ancestor that takes clicks (a menu's row). */
    private static void click(View view) throws InterruptedException {
        // Climbs parents until one has click listeners, so a menu row's text label clicks its row.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /**
     * Signs the user in as the app does once the QR login has given the user number and session, and
     * waits until the login is told to the app's state listeners, as the screens wait for it.
     */
    public static void signIn(long user) throws Exception {
        // A one-element array lets the anonymous listener set a flag that the loop reads; it holds
        // whether the latest change was to LOGINED.
        final boolean[] told = new boolean[1];
        UserManager.getInstance().addStateListener(new UserManager.LoginStateListener() {
            @Override
            public void onChange(UserManager.LoginState oldState, UserManager.LoginState newState, Object data) {
                told[0] = newState == UserManager.LoginState.LOGINED;
            }
        });
        // The session string is built from the user number, for example "session10001".
        UserManager.getInstance().loginWithUid("session" + user, user, Settings.businessType);
        for (int i = 0; i < 100 && !told[0]; i++) {
            idle();
        }
        // The wait can end after 100 rounds without the change, and the logged-in id then decides.
        assertEquals(user, UserManager.getInstance().getLoggedInUserId());
    }

    static List<String> names(ViewGroup grid) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.item_text)).getText().toString());
        }
        return names;
    }

    static void waitForChildren(ViewGroup grid, int count) throws InterruptedException {
        // Waits for exactly count children, not at least, so leftover or extra items also fail;
        // for example, after a delete from 11 it waits for 10.
        for (int i = 0; i < 100 && grid.getChildCount() != count; i++) {
            idle();
        }
        assertEquals(count, grid.getChildCount());
    }

    static void press(Activity a, int code) throws InterruptedException {
        // Down and up go to the activity, which routes them to the focused view.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(a);
    }

    /** OK held down: the first press, a repeat that the platform marks as a long press, the release. */
    static void longPressOk(Activity a) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        // The repeat shares down time t, comes 500 ms later with repeat count 1 and
        // FLAG_LONG_PRESS, and the release follows at t + 600.
        a.dispatchKeyEvent(new KeyEvent(t, t + 500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, 0, 0,
                KeyEvent.FLAG_LONG_PRESS));
        a.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        frames(a);
    }

    /** Most of a second of the screen: the grids move their focus frame as they draw, which Robolectric's legacy graphics leave to the test. */
    static void frames(Activity a) throws InterruptedException {
        View screen = a.getWindow().getDecorView();
        // Eight rounds of idle then draw: 800 ms of looper time and as much real time.
        for (int i = 0; i < 8; i++) {
            idle();
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    static void idle() throws InterruptedException {
        // Each call runs 100 ms of the main looper and sleeps 100 ms of real time, so replies from
        // other threads can post back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
    }
}
