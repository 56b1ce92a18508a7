/*
 * Drives the home screen and LiveListActivity on Robolectric with remote key events, and tells
 * which channel plays by recording every data source the shadow media player is asked about. Each
 * test calls StandIns.start() before building an activity. tearDown then stops it and clears
 * LiveplayFragment.channelClassify, a static that outlives the activity and that the third test
 * sets directly. Every wait is a bounded loop of idle(), which runs 100 ms of looper time and then
 * sleeps 20 ms of real time so that off-looper work can progress.
 */
package com.cyvolio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvolio.cloud.channelxml.ChannelXmlParser;
import com.cyvolio.cloud.widget.HotplayCycleView;
import com.cyvolio.tvcloud.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Live TV as the home screen's live tab opens it: the tab lists the channels, OK on one opens the
 * live screen on it, which plays its stream and shows its guide; the remote's up key plays the next
 * channel, OK opens the channel list and OK on a row plays that channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LiveListActivityTest {

    /**
     * The source of the latest media info query. Only the first test's provider sets it, and
     * waitForChannel compares it with the expected stream URL.
     */
    private DataSource played;

    @After
    public void tearDown() {
        // This field is static, so without this reset the next test would start with the channel
        // list that this one parsed.
        LiveplayFragment.channelClassify = null;
        StandIns.stop();
    }

    @Test
    public void liveTabOpensChannelAndRemoteSwitchesIt() throws Exception {
        StandIns.start();
        // Every stream the player opens is passed through this provider, which records it and
        // reports media 60000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played = source;
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        TVCloudActivity home = Robolectric.buildActivity(TVCloudActivity.class).setup().get();
        // The update dialog holds the keys, so it must be closed before any press can reach home.
        LoadingActivityTest.dismissUpdateOffer();
        // Two Rights go from the first tab to the third, which is the live grid in the tab order
        // that LoadingActivityTest walks.
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        GridView grid = (GridView) home.findViewById(R.id.layout_live_play);
        // The grid's adapter and the parsed channel list arrive at different times. Down can only
        // land on a channel once both are there, which may take up to 100 rounds, or 10 s of
        // looper time.
        for (int i = 0; i < 100 && (grid.getAdapter() == null || LiveplayFragment.channelClassify == null); i++) {
            idle();
        }
        // Down moves the focus from the tab bar into the grid. OK then starts LiveListActivity
        // with the channel's uname as the "name" extra.
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("xinwen1", open.getStringExtra("name"));

        // Robolectric records the intent without launching it, so the live screen is built here
        // from that intent.
        LiveListActivity live = Robolectric.buildActivity(LiveListActivity.class, open).setup().get();
        waitForChannel(live, "新闻一台", "xinwen1");

        // Up plays the next channel, taking the screen from xinwen1 to xinwen2.
        press(live, KeyEvent.KEYCODE_DPAD_UP);
        waitForChannel(live, "新闻二台", "xinwen2");
        assertEquals("新闻二台", text(live, R.id.tv_channel_name));
        // The current-program line is the R.string.live text followed by the name of the guide's
        // first entry.
        assertEquals(live.getString(R.string.live) + live.curChannelInfo.programs.get(0).name, text(live, R.id.tv_cur_program));

        press(live, KeyEvent.KEYCODE_DPAD_CENTER);
        // The rows take a while to fill. Down is only sent once listReady is true, otherwise it
        // would have no row to move to.
        for (int i = 0; i < 20 && !live.page.listReady; i++) {
            idle();
        }
        // Down moves one row and OK switches to that row, 体育台, whose stream is named by the uname
        // tiyu.
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        press(live, KeyEvent.KEYCODE_DPAD_CENTER);
        waitForChannel(live, "体育台", "tiyu");
    }

    /**
     * The home screen's looping channels: OK on the tile plays them full screen with the channel
     * list open; there the remote's Back closes the list, down steps to the next channel (wrapping
     * after the last) and Menu opens the player's menu.
     */
    @Test
    public void cycleChannelsFullScreenTakeTheRemote() throws Exception {
        StandIns.start();
        TVCloudActivity home = Robolectric.buildActivity(TVCloudActivity.class).setup().get();
        LoadingActivityTest.dismissUpdateOffer();
        // Focusing the looping-channel tile makes the following OK reach it instead of the tab
        // bar.
        HotplayCycleView cycle = (HotplayCycleView) home.findViewById(R.id.tv_teleplay1);
        cycle.requestFocus();
        // currentChannel stays null until the looping channels have loaded, and OK does nothing
        // useful before that.
        for (int i = 0; i < 100 && cycle.currentChannel == null; i++) {
            idle();
        }
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        // Ten rounds, or one second of looper time, let the switch to full screen and the channel
        // list complete.
        for (int i = 0; i < 10; i++) {
            idle();
        }
        assertTrue(cycle.isFullScreen() && cycle.cycleViewHolder.channelListShown);
        // The home's focus mark never scales the tile: full screen fits the window.
        assertEquals(1f, cycle.getScaleX(), 0f);
        // Back closes only the list. The view stays full screen, so the Downs that follow step
        // through the channels.
        press(home, KeyEvent.KEYCODE_BACK);
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("轮播剧场", cycle.currentChannel.name);
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("轮播影院", cycle.currentChannel.name);
        press(home, KeyEvent.KEYCODE_MENU);
        for (int i = 0; i < 5; i++) {
            idle();
        }
        assertTrue(cycle.cycleViewHolder.menuShown);
    }

    /** 原始比例 chosen from the Menu fits a 4:3 video inside the 1280 x 720 screen: full height, width by the aspect. */
    @Test
    public void originalRatioFitsVideoInScreen() throws Exception {
        StandIns.start();
        // Same length and delay as in the first test's media info, for the player that
        // LiveListActivity opens.
        StandIns.mediaPlayable(60000, 0);
        // Setting the static list directly lets LiveListActivity start without the home screen.
        // Two channels in the header's two classes are enough, and A台's uname "a" is the one the
        // intent names.
        LiveplayFragment.channelClassify = ChannelXmlParser.parseChannelClassify(("<channels><header classes=\"新闻,体育\"/>"
                + "<channel name=\"A台\" class=\"1\" id=\"1\" uname=\"a\"><url>http://a/a.m3u8</url></channel>"
                + "<channel name=\"B台\" class=\"2\" id=\"2\" uname=\"b\"><url>http://a/b.m3u8</url></channel></channels>").getBytes("UTF-8"));
        LiveListActivity live = Robolectric.buildActivity(LiveListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveListActivity.class).putExtra("name", "a")).setup().get();
        for (int i = 0; i < 10; i++) {
            idle();
        }
        // the player reports a 640 x 480 video, as it does once the stream plays
        Message size = live.myHandler.obtainMessage();
        // The handler reads an event code and two integer codes from the message's data bundle.
        // Here those codes carry the video's width and height.
        size.getData().putInt("event", 290);
        size.getData().putInt("code_1", 640);
        size.getData().putInt("code_2", 480);
        size.sendToTarget();
        // Menu, Left and OK are sent in this order, which is the key path to 原始比例 in the player's
        // menu.
        SearchActivityTest.keys(live, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(LiveListActivity.ORG_SCREEN, live.mCurScreen);
        ViewGroup.LayoutParams lp = live.page.surfaceView.getLayoutParams();
        // Full height gives 720; width = 720 * 640 / 480 = 960. The 4:3 video therefore sits
        // inside the 1280-wide screen.
        assertEquals("960 x 720", lp.width + " x " + lp.height);
    }

    /** Until the named channel plays with its guide loaded (up to 10 s): the stream starts 200 ms after the switch, the guide may be there before. */
    private void waitForChannel(LiveListActivity live, String name, String uname) throws InterruptedException {
        // The expected stream URL is built from the uname, and DataSource equality compares it
        // with what the media info provider recorded.
        DataSource stream = DataSource.toDataSource("http://pubnet.example/tvlive/" + uname + ".m3u8");
        // Name, guide and stream arrive at different moments, so the loop keeps idling until all
        // three match. The asserts below report whichever one never did.
        for (int i = 0; i < 100 && !(name.equals(live.curChannelInfo.name) && live.curChannelInfo.programs.size() > 0
                && stream.equals(played)); i++) {
            idle();
        }
        assertEquals(name, live.curChannelInfo.name);
        assertTrue(live.curChannelInfo.programs.size() > 0);
        assertEquals(stream, played);
    }

    /**
     * The name and program views are read from the page's channel info overlay, not from the
     * activity's root.
     */
    private static String text(LiveListActivity live, int id) {
        return ((TextView) live.page.channelInfoView.findViewById(id)).getText().toString();
    }

    /**
     * Sends a full press, first the down event and then the up event, and then one idle so that
     * the work posted by the handlers runs.
     */
    private static void press(android.app.Activity activity, int code) throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    private static void idle() throws InterruptedException {
        // Runs the looper tasks that come due within 100 ms of simulated time. The sleep gives
        // real time to the threads outside the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
    }
}
