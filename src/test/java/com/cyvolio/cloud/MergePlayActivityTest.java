package com.cyvolio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.cyvolio.cloud.database.HistoryDao;
import com.cyvolio.cloud.model.PlayingHistoryList;
import com.cyvolio.cloud.player.MovieDetail;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.tvcloud.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback as the detail screen starts it: PlaybackLauncher opens the player with a series'
 * episode, the user picks a play source, the stream of the saved resolution plays, the pause menu
 * turns a subtitle on and switches the resolution, and Back records the play position, from which
 * the next play resumes with that subtitle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MergePlayActivityTest {

    @After
    public void tearDown() {
        StandIns.stop();
    }

    @Test
    public void detailPlayPicksSourceSubtitleResolutionAndRecordsPosition() throws Exception {
        // Prepared after two seconds, as a stream over the network.
        final MergePlayActivity player = playFirstEpisode(2000);

        // Pause menu -> subtitles -> OK on the first language's row: its cues show at the play
        // position.
        press(player, KeyEvent.KEYCODE_MENU);
        click(find(R.id.caption_icon));
        pressOk((View) findText("简体中文").getParent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player.mCaptionTextView.getText().toString().startsWith("山城往事 第1集 ");
            }
        });
        int cue = Integer.parseInt(player.mCaptionTextView.getText().toString().trim().substring(9));
        assertTrue(player.mPlayingTime + " in cue " + cue, player.mPlayingTime >= 3 * cue - 2 && player.mPlayingTime <= 3 * cue + 1);

        // Pause menu -> resolution -> the normal one: its stream plays and becomes the default.
        press(player, KeyEvent.KEYCODE_MENU);
        click(find(R.id.resolution_icon));
        click(findText(player.getString(R.string.tv_resolution_normal)));
        waitPlaying(player, "http://pubnet.cdn.example/kankan/2001_1_normal.mp4");
        assertEquals(0, PrefsHelper.from(player).getInt("setting_resolution", 1));

        // Right skips ahead; Back records the position (for a guest, in the local history) once a
        // few seconds have played.
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player.mHasPlayedTime > 3;
            }
        });
        press(player, KeyEvent.KEYCODE_BACK);
        final HistoryDao history = new HistoryDao(player);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return history.queryHistory(0, "2001", "2001_1") != null;
            }
        });
        PlayingHistoryList.PlayingHistory record = history.queryHistory(0, "2001", "2001_1");
        int saved = ToastUtil.parseTime(record.playingTime);
        assertTrue(player.isFinishing() && saved > 10);

        // The next play of the episode goes on from the recorded position, with the chosen
        // subtitle loaded again.
        final MergePlayActivity again = start(player.getIntent());
        waitPicker(again);
        press(again, KeyEvent.KEYCODE_DPAD_CENTER);
        waitPlaying(again, "http://pubnet.cdn.example/kankan/2001_1_normal.mp4");
        assertTrue(again.mSystemPlayer.getCurrentPosition() >= saved * 1000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return again.mVideoCaptionManager.getCurrentCaption() != null;
            }
        });
        assertEquals("简体中文", again.mVideoCaptionManager.getCurrentCaption().sname);
    }

    /** A stream that fails while playing, with no other site to switch to, leaves the player with the error's toast. */
    @Test
    @Config(shadows = DeviceMediaPlayer.class)
    public void playbackErrorOnTheOnlySourceLeavesWithToast() throws Exception {
        MergePlayActivity player = play(new MovieDetail("movie", "1004", "1004_1", 1, "南方来客", "1"), 0);
        shadowOf(player.mSystemPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(player.isFinishing());
        assertEquals("未知错误(" + MediaPlayer.MEDIA_ERROR_IO + ")", ShadowToast.getTextOfLatestToast());
    }

    /** The player takes a switch of its video only from apps that hold its permission, as RemoteManager sends it. */
    @Test
    public void switchBroadcastNeedsThePlayerPermission() throws Exception {
        MergePlayActivity player = play(new MovieDetail("movie", "1004", "1004_1", 1, "南方来客", "1"), 0);
        int toasts = ShadowToast.shownToastCount();
        // another app, which does not hold the permission
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(player.getPackageManager()).installPackage(other);
        player.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("switch_vedio_play_src"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        player.sendBroadcast(new Intent("switch_vedio_play_src"), BasePlayActivity.BROADCAST_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("无法播放示例播放器手机版投射过来的视频，影片信息为空", ShadowToast.getTextOfLatestToast());
    }

    /** Host part: a device's player throws on stop() in the Error state, where Robolectric's only ignores it. */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        protected void _stop() {
            if (getState() == State.ERROR) {
                throw new IllegalStateException("stop() in the Error state");
            }
            super._stop();
        }
    }

    private static MergePlayActivity playFirstEpisode(int prepareMillis) throws Exception {
        return play(new MovieDetail("teleplay", "2001", "2001_1", 1, "山城往事", "1"), prepareMillis);
    }

    /** The detail plays the series' episode (ten minutes long); the picker lists the title's sites, OK plays the focused first one. */
    private static MergePlayActivity play(MovieDetail episode, int prepareMillis) throws Exception {
        StandIns.start();
        StandIns.mediaPlayable(600000, prepareMillis);
        Activity detail = Robolectric.setupActivity(Activity.class);
        new PlaybackLauncher(detail).playDetail(episode, StatisticsReporter.ModuleId.HomePage.getId());
        MergePlayActivity player = start(shadowOf(detail).getNextStartedActivity());
        waitPicker(player);
        press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        waitPlaying(player, "http://pubnet.cdn.example/kankan/" + episode.subMovieId + "_high.mp4");
        return player;
    }

    /** Starts the player; the host creates its video surface as a window would. */
    private static MergePlayActivity start(Intent intent) {
        assertEquals(MergePlayActivity.class.getName(), intent.getComponent().getClassName());
        MergePlayActivity player = Robolectric.buildActivity(MergePlayActivity.class, intent).setup().get();
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.play_surface_view);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return player;
    }

    /** Waits for the source picker to list the sites with the focus on the first. */
    private static void waitPicker(MergePlayActivity player) throws Exception {
        final ViewGroup grid = (ViewGroup) player.findViewById(R.id.gridview_playsource);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.isShown() && grid.getChildCount() > 0 && grid.hasFocus();
            }
        });
    }

    private static void waitPlaying(final MergePlayActivity player, final String url) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player.mSystemPlayer != null && shadowOf(player.mSystemPlayer).getState() == ShadowMediaPlayer.State.STARTED
                        && shadowOf(player.mSystemPlayer).getDataSource().equals(DataSource.toDataSource(url));
            }
        });
    }

    private static void press(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Moves the focus to the row as the remote does and presses OK in its window. */
    private static void pressOk(View row) {
        row.requestFocus();
        row.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        row.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    /** Clicks the view or the nearest ancestor that takes clicks, then lets the menus settle. */
    private static void click(View view) throws Exception {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The shown view with this id in the topmost window that has it (popup menus are windows). */
    private static View find(int id) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View view = windows.getRootView(names[i]).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("no view " + id);
    }

    private static View findText(String text) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View view = findText(windows.getRootView(names[i]), text);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no text " + text);
    }

    private static View findText(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper, with real time for the background requests, until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** The pause menu's episode menu plays the episode picked there, and its 下一集 the one after. */
    @Test
    public void episodeMenuAndNextEpisode() throws Exception {
        MergePlayActivity player = playFirstEpisode(0);
        // The menu opens on the playing episode; Right and OK, one after the other, play the next one.
        View menu = openEpisodeMenu(player, 4).getRootView();
        for (int code : new int[] { KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER }) {
            menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        waitPlaying(player, "http://pubnet.cdn.example/kankan/2001_2_high.mp4");

        press(player, KeyEvent.KEYCODE_MENU);
        click(find(R.id.play_next_icon));
        waitPlaying(player, "http://pubnet.cdn.example/kankan/2001_3_high.mp4");
    }

    /** MENU, then 选集, once the series' episodes have loaded (they load once an episode plays); answers the menu's list. */
    private static View openEpisodeMenu(final MergePlayActivity player, final int episodes) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player.episodeManager.getMovieCount() == episodes;
            }
        });
        press(player, KeyEvent.KEYCODE_MENU);
        click(find(R.id.select_episode_icon));
        return find(R.id.episode_item_list);
    }

    /** From the last episode of a three-episode series, the episode menu lists all three. */
    @Test
    public void episodeMenuFromTheLastEpisodeListsEveryEpisode() throws Exception {
        MergePlayActivity player = play(new MovieDetail("teleplay", "2003", "2003_3", 3, "迷雾侦探", "3"), 0);
        ViewGroup grid = (ViewGroup) openEpisodeMenu(player, 3);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            shown.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("第1集", "第2集", "第3集"), shown);
    }
}
