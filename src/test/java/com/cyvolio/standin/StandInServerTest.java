package com.cyvolio.standin;

import static org.junit.Assert.assertEquals;

import com.cyvolio.cloud.model.ChannelSortedResult;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StandInServerTest {

    /** The channel list, filtered and paged as the request asks, is read by the app's own parser. */
    @Test
    public void channelListIsReadByTheAppsParser() throws Exception {
        StandInServer.start();
        try {
            InputStream in = new URL("http://media.video.example/tv/list?type=movie&area=%E7%BE%8E%E5%9B%BD"
                    + "&year=%E5%85%A8%E9%83%A8&genres=%E5%85%A8%E9%83%A8&sort=votes&page=2&pagesize=1").openStream();
            ChannelSortedResult result = ChannelSortedResult.newInstance(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            assertEquals(2, result.total_count);
            assertEquals(1, result.nodes.size());
            assertEquals("1005", result.nodes.get(0).movieid);
        } finally {
            StandInServer.stop();
        }
    }
}
