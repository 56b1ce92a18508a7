/*
 * Builds a category part of two videos in memory, passes it to CategoryActivity in its intent, and
 * checks the screen's title and grid. It then clicks the second video and waits for a next
 * activity to start. StandIns.start() runs first, and the finally block releases
 * VideoDetailManager and stops StandIns even when an assertion fails, so the singleton's params do
 * not carry into other tests.
 */
package com.cyvolio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyvolio.cloud.manager.VideoDetailManager;
import com.cyvolio.cloud.model.PartListResult;
import com.cyvolio.tvcloud.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CategoryActivityTest {

    /** A category part lists its videos under the category's name, and a video opens the detail of its id. */
    @Test
    public void partOpensDetailOfItsVideo() throws Exception {
        StandIns.start();
        try {
            PartListResult.PartInfo part = new PartListResult.PartInfo();
            part.videos = new ArrayList<PartListResult.ResourceInfo>();
            // Each pair is {videoId, name}; the second pair, 1002, is the one clicked below at
            // position 1.
            for (String[] video : new String[][] { { "1001", "星河彼岸" }, { "1002", "长街旧事" } }) {
                PartListResult.ResourceInfo info = new PartListResult.ResourceInfo();
                info.videoId = video[0];
                info.name = video[1];
                part.videos.add(info);
            }
            // Category 1 is expected to title the screen 电视剧, which is checked just below.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                    .putExtra("category", 1).putExtra("rescource", part);
            CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
            assertEquals("电视剧", ((TextView) category.findViewById(R.id.backmaintitle)).getText().toString());
            AdapterView<?> grid = (AdapterView<?>) category.findViewById(R.id.gridview);
            assertEquals("长街旧事", ((TextView) grid.getChildAt(1).findViewById(R.id.item_text)).getText().toString());

            // Position and id are both 1, the second video. The next activity may start later, so
            // the loop below polls for it.
            grid.performItemClick(grid.getChildAt(1), 1, 1);
            Intent next = null;
            // Polls up to 50 times, each advancing the main looper 100 ms and sleeping 100 ms of
            // real time. It gives up after about 5 s of each, and assertNotNull then fails on
            // null.
            for (int i = 0; i < 50 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            assertNotNull(next);
            // The clicked item's videoId, 1002, must reach the singleton's params.movieId.
            assertEquals("1002", VideoDetailManager.getInstance().params.movieId);
        } finally {
            VideoDetailManager.getInstance().release();
            StandIns.stop();
        }
    }
}
