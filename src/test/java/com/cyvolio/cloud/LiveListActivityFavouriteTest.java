/*
 * Parses a three-channel guide into LiveplayFragment.channelClassify and opens LiveListActivity on
 * channel a. It moves between channels with DPAD keys while the main looper clock advances by
 * minutes. Favourites are read through ChannelManager.loadChannels() after each watch to show when
 * a channel starts to count. A second screen is then built with no name extra to check the last
 * channel played and the favourite group at the head of both lists. press() sends down and up,
 * then idles 500 ms so each switch settles before the next key.
 */
package com.cyvolio.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.cyvolio.cloud.channelxml.ChannelXmlParser;
import com.cyvolio.cloud.manager.ChannelManager;
import com.cyvolio.cloud.model.ChannelInfo;
import com.cyvolio.tvcloud.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The screen times a watch by System.currentTimeMillis(), which follows the looper clock in instrumented code.
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", instrumentedPackages = "com.cyvolio.cloud")
public class LiveListActivityFavouriteTest {

    /**
     * A channel watched more than five minutes is counted when the remote leaves it, and from its
     * second count it leads the channel list as a favourite; a shorter watch counts nothing. Down
     * stops at the first channel of the guide (it never enters the favourites), up at the last.
     * Opened again with no channel named, the screen plays the channel last played.
     */
    @Test
    public void channelWatchedLongTwiceLeadsTheListAsFavourite() throws Exception {
        StandIns.mediaPlayable(60000, 0);
        String list = "<channels><header classes=\"新闻,体育\"/>"
                + "<channel name=\"A台\" class=\"1\" id=\"1\" uname=\"a\"><url>http://a/a.m3u8</url></channel>"
                + "<channel name=\"B台\" class=\"1\" id=\"2\" uname=\"b\"><url>http://a/b.m3u8</url></channel>"
                + "<channel name=\"C台\" class=\"2\" id=\"3\" uname=\"c\"><url>http://a/c.m3u8</url></channel></channels>";
        // The guide is stored on a static field before the first screen is built and stays set for
        // the second screen below.
        LiveplayFragment.channelClassify = ChannelXmlParser.parseChannelClassify(list.getBytes("UTF-8"));
        // The name extra a matches A台's uname, so the screen opens on A台.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveListActivity.class).putExtra("name", "a");
        ActivityController<LiveListActivity> first = Robolectric.buildActivity(LiveListActivity.class, intent).setup();
        LiveListActivity live = first.get();
        idle(Duration.ofSeconds(1));
        // DOWN from A台, the first channel of the guide, leaves it on A台.
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("A台", live.curChannelInfo.name);

        // Six minutes pass the five-minute mark. UP then leaves A台 and counts its first watch, and
        // DOWN returns to it.
        idle(Duration.ofMinutes(6));
        press(live, KeyEvent.KEYCODE_DPAD_UP);
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("A台", live.curChannelInfo.name);
        // A single count does not yet make a favourite.
        assertEquals(0, ChannelManager.getInstance(live).loadChannels().size());
        // After a second long watch, the first UP leaves A台 and counts it a second time. The next
        // UPs climb to C台, the last channel, where UP stops.
        idle(Duration.ofMinutes(6));
        press(live, KeyEvent.KEYCODE_DPAD_UP);
        press(live, KeyEvent.KEYCODE_DPAD_UP);
        press(live, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("C台", live.curChannelInfo.name);
        ArrayList<ChannelInfo> favourites = ChannelManager.getInstance(live).loadChannels();
        // Only A台 has two long watches; the brief stays on B台 and C台 between key presses count
        // nothing.
        assertEquals(1, favourites.size());
        assertEquals("a", favourites.get(0).uname);
        // The first screen is destroyed before the second is built, so the second starts from what
        // the first left behind.
        first.pause().stop().destroy();

        // With no name extra, the screen is expected to play the channel last played, C台.
        LiveListActivity again = Robolectric.buildActivity(LiveListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveListActivity.class)).setup().get();
        idle(Duration.ofSeconds(1));
        assertEquals("C台", again.curChannelInfo.name);
        // The favourite A台 heads the channel adapter, and the favourite group heads the class
        // adapter.
        assertEquals("A台", again.chaAdapter.channels.get(0).name);
        assertEquals(again.getString(R.string.fav_channel), again.claAdapter.getItem(0));
    }

    private static void press(LiveListActivity live, int code) {
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Half a second lets the switch's queued work run before the next key.
        idle(Duration.ofMillis(500));
    }

    private static void idle(Duration time) {
        // Advances looper time only, with no real sleep, so six minutes pass at once.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
