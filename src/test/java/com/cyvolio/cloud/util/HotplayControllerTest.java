package com.cyvolio.cloud.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.KeyEvent;

import com.cyvolio.cloud.model.ChannelInfo;
import com.cyvolio.cloud.model.CycleChannelClassfyInfo;
import com.cyvolio.cloud.widget.HotplayCycleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HotplayControllerTest {

    /**
     * Up and down step from the channel playing (full screen saves it) and wrap: up from the first
     * plays the last, down from the last the first.
     */
    @Test
    public void cycleChannelUpAndDownStepFromThePlayingOneAndWrap() {
        HotplayCycleView view = new HotplayCycleView(Robolectric.setupActivity(Activity.class));
        view.cycleChannelInfo = new CycleChannelClassfyInfo();
        view.cycleChannelInfo.playUrl = "http://pubnet.example";
        for (int id = 1; id <= 3; id++) {
            ChannelInfo channel = new ChannelInfo();
            channel.id = id;
            view.cycleChannelInfo.channels.add(channel);
        }
        view.initData();
        view.playbackController.saveChannelId();
        assertEquals(1, view.currentChannel.id);
        view.playbackController.switchChannel(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(3, view.currentChannel.id);
        view.playbackController.switchChannel(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, view.currentChannel.id);
        view.playbackController.switchChannel(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(2, view.currentChannel.id);
        view.playbackController.switchChannel(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(3, view.currentChannel.id);
    }
}
