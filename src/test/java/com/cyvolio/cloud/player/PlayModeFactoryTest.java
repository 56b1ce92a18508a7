/*
 * Checks which stream PlayModeFactory.create picks for a movie from a list of StreamInfo entries.
 * The choice follows the setting_resolution preference written through PrefsHelper.
 */
package com.cyvolio.cloud.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.cyvolio.cloud.util.PrefsHelper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Streams are keyed by the resolution their spec id maps to; the saved resolution is played when
 * a stream has it, else the highest.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayModeFactoryTest {

    @Test
    public void savedResolutionElseHighest() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<StreamInfo> urls = new ArrayList<StreamInfo>();
        // The streams are added in a fixed order, and getSelectedStream returns a position in this
        // list.
        urls.add(new StreamInfo(225536, "http://cdn.example/a_sd.mp4", false, true));
        urls.add(new StreamInfo(282880, "http://cdn.example/a_hd.mp4", false, true));
        urls.add(new StreamInfo(356608, "http://cdn.example/a_fhd.mp4", false, true));
        MovieDetail movie = new MovieDetail("gcid", "cid", 1000L, "a.mp4", "http://cdn.example/a.mp4", 0, "");

        PrefsHelper.from(context).putInt("setting_resolution", 1);
        VideoSource mode = PlayModeFactory.create(context, movie, urls, null);
        // Setting 1 matches the second stream, so index 1 is selected and getStreamUrl(1) returns
        // its URL.
        assertEquals(1, mode.getSelectedStream());
        assertEquals("http://cdn.example/a_hd.mp4", mode.getStreamUrl(1));

        PrefsHelper.from(context).putInt("setting_resolution", 4);
        // No stream has setting 4, so the last entry, index 2, is chosen as the highest. A new
        // source is built here so that it reads the changed setting.
        assertEquals(2, PlayModeFactory.create(context, movie, urls, null).getSelectedStream());
    }
}
