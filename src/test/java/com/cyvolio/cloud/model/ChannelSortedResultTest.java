/*
 * Parses a ChannelSortedResult page from JSON with ChannelSortedResult.newInstance and checks the
 * fields it fills in.
 */
package com.cyvolio.cloud.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChannelSortedResultTest {

    @Test
    public void readsAPageOfChannelResults() {
        ChannelSortedResult page = ChannelSortedResult.newInstance(
                "{\"rtn\":0,\"current_page\":2,\"total_count\":7,"
                + "\"nodes\":[{\"movieid\":\"m1\",\"title\":\"First\",\"douban_score\":8.5}]}");
        assertEquals(2, page.current_page);
        // current_size is absent from the JSON, so it keeps -1 rather than 0.
        assertEquals(-1, page.current_size);
        assertEquals("First", page.nodes.get(0).title);
        // The fraction survives as a double and is compared with a tolerance of 0.001.
        assertEquals(8.5, page.nodes.get(0).douban_score, 0.001);
        // Malformed JSON gives null instead of an exception.
        assertNull(ChannelSortedResult.newInstance("{not json"));
    }
}
