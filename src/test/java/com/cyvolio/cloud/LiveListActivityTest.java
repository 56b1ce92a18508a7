package com.cyvolio.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = FocusShadowActivity.class)
public class LiveListActivityTest {

    @Test
    public void explore() throws Exception {
        StandIns.start();
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(new org.robolectric.shadows.ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public org.robolectric.shadows.ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
                System.out.println("XX datasource " + source);
                return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        try {
            TVCloudActivity home = Robolectric.buildActivity(TVCloudActivity.class).setup().get();
            settle(20);
            View f = home.getCurrentFocus();
            System.out.println("XX focus " + f + " touch " + home.getWindow().getDecorView().isInTouchMode());
            press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
            press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
            settle(30);
            System.out.println("XX focus " + home.getCurrentFocus());
            home.switchTabs(2, false);
            settle(40);
            GridView grid = (GridView) home.findViewById(com.cyvolio.tvcloud.R.id.layout_live_play);
            System.out.println("XX grid " + grid + " count " + (grid == null || grid.getAdapter() == null ? -1 : grid.getAdapter().getCount()) + " classify " + LiveplayFragment.channelClassify.channels.size() + " " + LiveplayFragment.channelClassify.classify + " " + javax.xml.parsers.SAXParserFactory.newInstance().getClass());
            if (grid != null && grid.getAdapter() != null) {
                grid.performItemClick(null, 0, 0);
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                System.out.println("XX next " + next + " " + (next == null ? "" : next.getExtras()));
                LiveListActivity live = Robolectric.buildActivity(LiveListActivity.class, next).setup().get();
                settle(30);
                dump(live, "start");
                String[] keys = System.getProperty("live.keys", "DPAD_UP,DPAD_UP,DPAD_DOWN,DPAD_CENTER,DPAD_DOWN,DPAD_CENTER,DPAD_CENTER,DPAD_LEFT,DPAD_DOWN,DPAD_RIGHT,DPAD_DOWN,DPAD_CENTER,BACK,MENU,DPAD_RIGHT,DPAD_CENTER,BACK").split(",");
                for (String k : keys) {
                    press(live, KeyEvent.keyCodeFromString("KEYCODE_" + k));
                    settle(10);
                    dump(live, k);
                }
            }
        } finally {
            StandIns.stop();
        }
    }

    @Test
    public void exploreCycle() throws Exception {
        StandIns.start();
        try {
            TVCloudActivity home = Robolectric.buildActivity(TVCloudActivity.class).setup().get();
            settle(20);
            press(home, KeyEvent.KEYCODE_DPAD_DOWN);
            settle(50);
            com.cyvolio.cloud.widget.HotplayCycleView cv = (com.cyvolio.cloud.widget.HotplayCycleView) home.findViewById(com.cyvolio.tvcloud.R.id.tv_teleplay1);
            cdump(home, cv, "down");
            String[] keys = System.getProperty("cycle.keys", "DPAD_CENTER,DPAD_UP,DPAD_DOWN,DPAD_CENTER,DPAD_DOWN,DPAD_CENTER,MENU,BACK,BACK").split(",");
            for (String k : keys) {
                press(home, KeyEvent.keyCodeFromString("KEYCODE_" + k));
                settle(15);
                cdump(home, cv, k);
            }
        } finally {
            StandIns.stop();
        }
    }

    private static void cdump(android.app.Activity a, com.cyvolio.cloud.widget.HotplayCycleView cv, String what) {
        java.util.List<String> t = new java.util.ArrayList<String>();
        texts(cv, t);
        System.out.println("XC " + what + ": focus=" + a.getCurrentFocus() + " full=" + cv.isFullScreen() + " info=" + cv.cycleChannelInfo
            + " cur=" + (cv.currentChannel == null ? null : cv.currentChannel.name + "/" + cv.currentChannel.id + " prog=" + (cv.currentChannel.mCycleProgram == null ? null : cv.currentChannel.mCycleProgram.name))
            + " listShown=" + cv.cycleViewHolder.channelListShown + " menu=" + cv.cycleViewHolder.menuShown + " texts=" + t);
    }

    private static void dump(LiveListActivity a, String what) {
        java.util.List<String> t = new java.util.ArrayList<String>();
        texts(a.getWindow().getDecorView(), t);
        System.out.println("XX " + what + ": cur=" + (a.curChannelInfo == null ? null : a.curChannelInfo.name + " " + a.curChannelInfo.urls + " progs=" + a.curChannelInfo.programs.size())
            + " idx=" + a.page.channelIndex + " cls=" + a.page.classIndex + " listReady=" + a.page.listReady + " focus=" + a.getCurrentFocus()
            + " media=" + org.robolectric.shadows.ShadowMediaPlayer.class + " texts=" + t);
    }

    private static void texts(View v, java.util.List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) texts(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    private static void press(android.app.Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void settle(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
