/*
 * Checks how StorageUtil.splitEpisodeUrl cuts a URL into the parts before and after the number in
 * its last segment.
 */
package com.cyvolio.cloud.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StorageUtilTest {

    @Test
    public void splitsAnEpisodeUrlAroundItsNumber() {
        // show_12.mp4 splits into the text before 12 and the text after it; the digits themselves
        // are dropped.
        assertArrayEquals(new String[] { "http://v.example/s2/show_", ".mp4" },
                StorageUtil.splitEpisodeUrl("http://v.example/s2/show_12.mp4"));
        // A number at the very end leaves an empty second part.
        assertArrayEquals(new String[] { "http://v.example/s2/ep", "" },
                StorageUtil.splitEpisodeUrl("http://v.example/s2/ep3"));
        // Without a number, the whole URL comes back as the first part and the second part is
        // null.
        assertArrayEquals(new String[] { "http://v.example/s2/show.mp4", null },
                StorageUtil.splitEpisodeUrl("http://v.example/s2/show.mp4"));
    }
}
